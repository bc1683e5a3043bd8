// Stand-in for pdfium-android: an opened document, kept as its page sizes in points.
package com.shockwave.pdfium

import android.graphics.RectF
import com.shockwave.pdfium.util.SizeF

class PdfDocument internal constructor(internal val pageSizes: List<SizeF>) {
    class Meta

    class Bookmark

    class Link(val bounds: RectF, val destPageIdx: Int?, val uri: String?)
}
