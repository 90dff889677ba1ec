/*
 * Maps popup menu item ids to actions on one PDF: open it, share it through a send intent, show
 * its info dialog, or copy its bytes into a documents folder. The map is built once per instance,
 * so every action uses the same context and file. titleFromId gives labels for the same four ids
 * and an empty string for any other id.
 */
package com.brarazo.pdffilereader.popups

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarazo.pdffilereader.R
import com.brarazo.pdffilereader.dialogs.PdfInfoDialog
import com.brarazo.pdffilereader.entities.PdfFile
import com.brarazo.pdffilereader.helper.PdfLinkHandler
import com.brarazo.pdffilereader.utils.getFileName
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class PopupMenuOptions(
    private val context: Context,
    private val pdfFile: PdfFile
) {

    val options = mapOf<Int, () -> Any?>(
        R.id.action_open to {
            PdfLinkHandler(context).open(pdfFile.file.path)
        },
        R.id.action_share to {
            // Errors from building the uri or starting the share activity are caught here and
            // shown as a toast instead of being thrown.
            runCatching {
                val uri = pdfFile.toUri(context)
                context.startActivity(
                    Intent(Intent.ACTION_SEND, uri)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                )
            }.onFailure {
                Log.wtf("Quill", it)
                Toast.makeText(context, "Oops! Something went wrong in sharing the file.", Toast.LENGTH_LONG).show()
            }
        },
        R.id.action_file_info to  {
            PdfInfoDialog(context, pdfFile).show()
        },
        R.id.action_save_as_copy to {
            runCatching {
                val uri = Uri.fromFile(pdfFile.file)
                var fileName = uri.getFileName(context)
                // When no usable name comes back, the last path segment of the file uri is used,
                // so a file at /x/report.pdf gives report.pdf.
                if (fileName.isNullOrEmpty()) {
                    fileName = uri.lastPathSegment
                }

                val documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                if (!documentsDir.exists()) {
                    documentsDir.mkdir()
                }
                var file = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    fileName ?: ""
                )
                // An existing file is not overwritten: the copy gets a random UUID name with the
                // same extension, so report.pdf becomes <uuid>.pdf.
                if (file.exists() && file.isFile) {
                    file = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                        UUID.randomUUID().toString() + "." + file.extension
                    )
                }
                // If createNewFile throws an IOException, the copy goes to the app's first
                // external documents folder under the same name.
                try {
                    file.createNewFile()
                } catch (e: IOException) {
                    // Fall back to the app's own documents folder when the public one is not writable
                    val fallbackDir = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOCUMENTS).first()
                    if (!fallbackDir.exists()) {
                        fallbackDir.mkdir()
                    }
                    file = File(fallbackDir, file.name)
                }

                // The whole source is read into memory and written in one go. A null stream from
                // the resolver fails the require, and that failure ends up in onFailure.
                FileOutputStream(file).use { outputStream ->
                    val bytes = context.contentResolver.openInputStream(uri).use { it?.readBytes() }
                    require(bytes != null) { "Cannot Read file." }
                    outputStream.write(bytes)
                }
                // Returning the target file lets onSuccess show the path the copy was written to.
                file
            }.onSuccess { file ->
                MaterialAlertDialogBuilder(context).apply {
                    setMessage(getContext().getString(R.string.saved_as_copy) + " to  " + file.path)
                    setPositiveButton("Okay", null)
                    show()
                }
            }.onFailure {
                Log.wtf("Marlo", it)
                Toast.makeText(context, context.getString(R.string.oops_try_later), Toast.LENGTH_LONG).show()
            }
        }
    )

}

fun Context.titleFromId(actionId: Int): String {
    return when(actionId) {
        R.id.action_open -> resources.getString(R.string.open)
        R.id.action_share -> resources.getString(R.string.share)
        R.id.action_file_info-> resources.getString(R.string.file_info)
        R.id.action_save_as_copy -> resources.getString(R.string.save_as_copy)
        else -> ""
    }
}
