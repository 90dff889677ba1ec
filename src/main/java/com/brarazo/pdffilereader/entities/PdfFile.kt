/*
 * Holds a PDF file with its size and modification time already formatted as text, gives a content
 * URI for it through the app's FileProvider, and renders the multi-line summary that PdfInfoDialog
 * displays.
 */
package com.brarazo.pdffilereader.entities

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

data class PdfFile(
    val file: File,
    val size: String,
    val lastModifiedText: String
) {
    fun toUri(context: Context): Uri {
        // The authority is the package name plus ".provider"; getUriForFile throws
        // IllegalArgumentException when the file lies outside that provider's configured paths.
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".provider",
            this.file
        )
    }

    override fun toString(): String {
        // trimIndent strips the shared leading whitespace, so report.pdf gives lines such as
        // "Name: report" and "Type: pdf".
        return """
            Name: ${file.nameWithoutExtension}
            Type: ${file.extension}
            Location: ${file.path}
            Size: ${size}
            Last Modified: ${lastModifiedText}
        """.trimIndent()
    }
}
