// Stand-in for pdfium-android: a page size that may be fractional.
package com.shockwave.pdfium.util

class SizeF(val width: Float, val height: Float)
