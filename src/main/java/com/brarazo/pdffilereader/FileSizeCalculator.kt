/*
 * Formats a file's byte length as readable text by dividing by 1024 until the value drops below
 * 1024, then appending the matching unit name.
 */
package com.brarazo.pdffilereader

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

private val fileSizeUnits =
    arrayOf("bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")

/**
 * get pretty size value of file , in readable format .
 */
fun File.prettySize(): String {
    var size: Double = length().toDouble()

    var i = 0
    while (i < fileSizeUnits.size && size >= 1024) {
        size /= 1024
        i++
    }
    // The value is rounded up to two decimals, so 1536 bytes gives 1.5 KB.
    return BigDecimal(size.toString()).setScale(2, RoundingMode.UP).toDouble().toString() +
            " " + fileSizeUnits[i]

}
