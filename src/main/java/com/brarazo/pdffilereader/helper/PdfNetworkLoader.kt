/*
 * Opens a stream for a remote PDF on the IO dispatcher; a malformed URL or a connection error
 * comes back as a failed Result, and the caller must close the stream.
 */
package com.brarazo.pdffilereader.helper

import android.net.Uri

import java.io.InputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfNetworkLoader {

    suspend fun loadPdf(uri: Uri): Result<InputStream> {
        return withContext(Dispatchers.IO) {
            runCatching {
                URL(uri.toString()).openConnection().getInputStream()
            }
        }
    }

}
