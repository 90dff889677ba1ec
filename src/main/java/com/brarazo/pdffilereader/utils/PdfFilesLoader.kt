/*
 * Lists PDF files under /sdcard/ as a cold Flow. findPdf runs a shell find on the IO dispatcher
 * and returns a reader over its output. listPdf turns each line into a PdfFile with size and
 * relative time, newest first, and passes a launch failure to onFailed.
 */
package com.brarazo.pdffilereader.utils

import com.brarazo.pdffilereader.entities.PdfFile
import com.brarazo.pdffilereader.prettySize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.ocpsoft.prettytime.PrettyTime
import java.io.BufferedReader
import java.io.File
import java.util.Date

object PdfFilesLoader {
    private val prettyTime = PrettyTime()

    fun listPdf(onFailed: (Throwable) -> Unit): Flow<PdfFile> = flow {
        findPdf().onSuccess {
            it.use {
                it.lineSequence()
                    .map(::File)
                    .map { PdfFile(it, it.prettySize(), prettyTime.format(Date(it.lastModified()))) }
                    .sortedByDescending { it.file.lastModified() }
                    .forEach {
                        // Sorting reads the whole output before the first emit; this delay then
                        // spaces out the emissions.
                        delay(1)
                        emit(it)
                    }
            }
        }.onFailure(onFailed)
    }

    internal suspend fun findPdf(): Result<BufferedReader> = withContext(Dispatchers.IO) {
        runCatching {
            val process = Runtime.getRuntime().exec("find /sdcard/ -type f -iname *.pdf")
            process.inputStream.bufferedReader()
        }
    }
}
