/* Stand-in for pdfium-android's Size: a width and height in whole units. */
package com.shockwave.pdfium.util

class Size(val width: Int, val height: Int)
