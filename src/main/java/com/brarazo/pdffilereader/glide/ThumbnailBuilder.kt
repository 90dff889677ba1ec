/*
 * Feeds Glide thumbnails of PDF files. For a string path ending in .pdf, the loader hands Glide a
 * fetcher keyed on that path. The fetcher opens the file read-only with Pdfium, renders page 0 at
 * the page's own size into a new ARGB_8888 bitmap, and reports either the bitmap or the failure
 * through Glide's callback. Once the callback has been called, nothing of the document or file
 * handle stays open.
 */
package com.brarazo.pdffilereader.glide

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import com.shockwave.pdfium.PdfiumCore

import java.io.File

/**
 * Loads the first page of the PDF file at a path as a Bitmap, for the rows' thumbnails.
 */
class ThumbnailBuilder(private val mContext: Context) : ModelLoader<String, Bitmap> {

    /**
     * The cache key is the path string alone. The requested width, height and options shape
     * neither the key nor the render.
     */
    override fun buildLoadData(model: String, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(ObjectKey(model), ThumbnailFetcher(model))

    /**
     * The check ignores case, so "Doc.PDF" is handled too. Any other string is left to Glide's
     * other loaders.
     */
    override fun handles(model: String): Boolean = model.endsWith(".pdf", true)

    private inner class ThumbnailFetcher(private val path: String) : DataFetcher<Bitmap> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            // runCatching turns any throw into onLoadFailed, for example a missing file or a file
            // that is not a PDF. The throwable is wrapped because the callback takes an Exception.
            runCatching {
                val pdfiumCore = PdfiumCore(mContext)
                ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    val document = pdfiumCore.newDocument(fd, null)
                    // closeDocument runs in finally, so the document is released even when
                    // rendering throws. `use` then closes the file descriptor.
                    try {
                        pdfiumCore.openPage(document, 0)
                        val size = pdfiumCore.getPageSize(document, 0)
                        // The bitmap takes 4 bytes per pixel at the page's full size; it is not
                        // scaled down to the requested width and height.
                        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                        pdfiumCore.renderPageBitmap(document, bitmap, 0, 0, 0, size.width, size.height, false)
                        bitmap
                    } finally {
                        pdfiumCore.closeDocument(document)
                    }
                }
            }.onSuccess(callback::onDataReady).onFailure { callback.onLoadFailed(Exception(it)) }
        }

        // Neither cleanup nor cancel does anything, so a started render runs to the end even if
        // Glide no longer needs it.
        override fun cleanup() {}

        override fun cancel() {}

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
