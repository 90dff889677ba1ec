/*
 * Resolves Android URIs to display names and to readable file paths. getRealPathFromURI maps a
 * path beginning with /external_files/ straight onto /sdcard/. For any other URI, it uses
 * getFileName to name a file in the external cache and copies the URI's bytes into it.
 */
package com.brarazo.pdffilereader.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream

internal fun Uri.getFileName(context: Context): String? {
    var result: String? = null
    if (scheme.equals("content")) {
        context.contentResolver.query(this, null, null, null, null).use { cursor ->
            if (cursor == null) return@use
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 when the provider has no display-name column.
                if (index != -1)
                    result = cursor.getString(index)
            }
        }
    }
    return result ?: lastPathSegment
}

/**
 * Thrown errors, including the null check and I/O failures, come back as a failed Result.
 */
internal fun getRealPathFromURI(context: Context, contentUri: Uri?): Result<String> = runCatching {
    if (contentUri == null) {
        throw NullPointerException("Path should not be null!")
    }

    val path = contentUri.path
    // For example, /external_files/Download/a.pdf becomes /sdcard/Download/a.pdf.
    if (path?.startsWith("/external_files/") == true) {
        return Result.success(
            contentUri.path?.replaceFirst("/external_files/", "/sdcard/").requireNonEmpty()
        )
    }

    // Other content URIs are copied into a temporary file in the external cache
    val fileName = contentUri.getFileName(context)
    val cacheDir = ContextCompat.getExternalCacheDirs(context).first()
    // Each URI has one copy, which a later call overwrites. A null file name makes the suffix
    // ".tmp".
    val tempFile = File(cacheDir, "tmp_${contentUri.hashCode()}${fileName ?: ".tmp"}")
    tempFile.deleteOnExit()
    FileOutputStream(tempFile).use { outputStream ->
        outputStream.write(context.contentResolver.openInputStream(contentUri).use { it?.readBytes() })
    }
    return Result.success(tempFile.path)
}

@Suppress("ThrowableNotThrown")
fun String?.requireNonEmpty(): String {
    // A null receiver passes and yields an empty string; only a non-null empty string throws.
    if (this?.length == 0) {
        throw RuntimeException("Path cannot be Empty!")
    }
    return this ?: ""
}
