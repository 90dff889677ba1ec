/* Stand-in for pdfium-android's SizeF: a width and height in fractional units. */
package com.shockwave.pdfium.util

class SizeF(val width: Float, val height: Float)
