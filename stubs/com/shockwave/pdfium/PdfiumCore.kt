/*
 * Stand-in for pdfium-android's PdfiumCore, whose native library loads only on Android.
 * It hands the work on to Apache PDFBox, with the members that the PDF view library and this
 * app call.
 */
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.util.Size
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.rendering.PDFRenderer

class PdfiumCore(@Suppress("UNUSED_PARAMETER") context: Context) {

    fun newDocument(fd: ParcelFileDescriptor, password: String?): PdfDocument =
        newDocument(FileInputStream(fd.fileDescriptor).readBytes(), password)

    fun newDocument(data: ByteArray, password: String?): PdfDocument = try {
        PdfDocument(Loader.loadPDF(data, password ?: ""))
    } catch (e: InvalidPasswordException) {
        throw PdfPasswordException(e.message)
    }

    fun getPageCount(doc: PdfDocument): Int = doc.document.numberOfPages

    fun openPage(doc: PdfDocument, pageIndex: Int): Long = pageIndex.toLong()

    /** The page's size in points, turned as the page's rotation turns it. */
    fun getPageSize(doc: PdfDocument, index: Int): Size {
        val page = doc.document.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) Size(box.width.toInt(), box.height.toInt())
        else Size(box.height.toInt(), box.width.toInt())
    }

    /** Draws the page scaled to drawSizeX x drawSizeY, its corner at startX, startY of the bitmap. */
    fun renderPageBitmap(
        doc: PdfDocument, bitmap: Bitmap, pageIndex: Int,
        startX: Int, startY: Int, drawSizeX: Int, drawSizeY: Int, renderAnnot: Boolean
    ) {
        val size = getPageSize(doc, pageIndex)
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        // PDFBox clears the page area with the background colour before drawing on it.
        graphics.background = Color.WHITE
        graphics.translate(startX, startY)
        val renderer = PDFRenderer(doc.document)
        if (!renderAnnot) renderer.setAnnotationsFilter { false }
        renderer.renderPageToGraphics(
            pageIndex, graphics, drawSizeX / size.width.toFloat(), drawSizeY / size.height.toFloat()
        )
        graphics.dispose()
        val pixels = image.getRGB(0, 0, bitmap.width, bitmap.height, null, 0, bitmap.width)
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    fun getDocumentMeta(doc: PdfDocument): PdfDocument.Meta = doc.document.documentInformation.run {
        PdfDocument.Meta(title, author, subject, keywords, creator, producer)
    }

    fun getTableOfContents(doc: PdfDocument): List<PdfDocument.Bookmark> =
        bookmarks(doc, doc.document.documentCatalog.documentOutline)

    private fun bookmarks(doc: PdfDocument, node: PDOutlineNode?): List<PdfDocument.Bookmark> =
        node?.children()?.map {
            val page = (it.destination as? PDPageDestination)?.page
            PdfDocument.Bookmark(
                it.title, page?.let(doc.document.pages::indexOf)?.toLong() ?: -1, bookmarks(doc, it)
            )
        } ?: emptyList()

    /** The page's links, each with its rectangle in page coordinates (points, y up). */
    fun getPageLinks(doc: PdfDocument, pageIndex: Int): List<PdfDocument.Link> =
        doc.document.getPage(pageIndex).annotations.filterIsInstance<PDAnnotationLink>().map {
            val r = it.rectangle
            val action = it.action
            val dest = (it.destination ?: (action as? PDActionGoTo)?.destination) as? PDPageDestination
            PdfDocument.Link(
                RectF(r.lowerLeftX, r.upperRightY, r.upperRightX, r.lowerLeftY),
                dest?.page?.let(doc.document.pages::indexOf),
                (action as? PDActionURI)?.uri
            )
        }

    /** Maps a rectangle in page coordinates to the device area of the page drawn at startX, startY. */
    fun mapRectToDevice(
        doc: PdfDocument, pageIndex: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int,
        @Suppress("UNUSED_PARAMETER") rotate: Int, coords: RectF
    ): RectF {
        val box = doc.document.getPage(pageIndex).cropBox
        fun x(x: Float) = startX + (x - box.lowerLeftX) * sizeX / box.width
        fun y(y: Float) = startY + (box.upperRightY - y) * sizeY / box.height
        return RectF(x(coords.left), y(coords.top), x(coords.right), y(coords.bottom))
    }

    fun closeDocument(doc: PdfDocument) = doc.document.close()
}
