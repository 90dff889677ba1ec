/*
 * Stand-in for pdfium-android's PdfPasswordException: a missing or wrong password on an
 * encrypted document.
 */
package com.shockwave.pdfium

import java.io.IOException

class PdfPasswordException(message: String?) : IOException(message)
