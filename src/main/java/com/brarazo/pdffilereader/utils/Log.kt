/*
 * Offers e and d calls that accept a value and return without using it.
 */
package com.brarazo.pdffilereader.utils

object Log {
    fun e(any: Any?) {
    }

    fun d(any: Any) {
    }
}
