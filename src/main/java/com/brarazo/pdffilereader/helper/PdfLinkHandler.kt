/*
 * Opens links tapped in the PDF viewer, or any path passed to open, through a system chooser.
 * Paths starting with "http" are parsed as URIs, and other paths go through the FileProvider. The
 * intent targets PdfViewActivity when the extension maps to a PDF MIME type, or when this app has
 * an activity that can handle it.
 */
package com.brarazo.pdffilereader.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.github.barteksc.pdfviewer.link.LinkHandler
import com.github.barteksc.pdfviewer.model.LinkTapEvent
import com.brarazo.pdffilereader.PdfViewActivity
import com.brarazo.pdffilereader.utils.Log

import java.io.File

class PdfLinkHandler(private val context: Context) : LinkHandler {

    override fun handleLinkEvent(event: LinkTapEvent?) {
        // Null events, links or URIs are ignored without any feedback.
        event?.link?.uri?.let(::open)
    }

    fun open(path: String): Boolean {
        // Any exception, such as getUriForFile rejecting a path outside the provider's roots, is
        // logged along with the path and returned as false.
        return runCatching {
            val file = File(path)

            // Only the prefix is checked, so https links match too; the File is still built so its
            // extension can be read.
            val uri = if (path.startsWith("http")) {
                Uri.parse(path)
            } else {
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".provider",
                    file
                )
            }

            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The MIME type comes from the extension alone, and the run block below runs only when
            // there is no type or it does not end in "pdf".
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension)
                ?.takeIf { it.endsWith("pdf") }
                ?.let {
                    intent.setClass(context, PdfViewActivity::class.java)
                } ?: kotlin.run {
                // Asks which activities resolve the intent; if any of them belongs to this
                // package, the intent is sent to the in-app viewer as well.
                val infos = context.packageManager.queryIntentActivities(intent, 0)
                val hasPackage = infos.any { it.activityInfo.packageName == context.packageName }

                if (hasPackage) {
                    intent.setClass(context, PdfViewActivity::class.java)
                }
            }

            val title = "Open with"
            val chooser = Intent.createChooser(intent, title)
            context.startActivity(chooser)
        }.onFailure {
            Log.e(it)
            Log.e("Not able to open Link $path")
        }.isSuccess
    }

}
