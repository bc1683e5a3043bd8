// Stand-in for pdfium-android: a page size in pixels.
package com.shockwave.pdfium.util

class Size(val width: Int, val height: Int)
