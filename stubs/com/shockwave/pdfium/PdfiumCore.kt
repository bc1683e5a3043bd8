// Stand-in for pdfium-android, whose native renderer loads on Android devices only: it takes the
// page count and the page sizes from the PDF itself with PDFBox and leaves every page blank.
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.util.Size
import com.shockwave.pdfium.util.SizeF
import org.apache.pdfbox.Loader

class PdfiumCore(context: Context) {
    private val densityDpi = context.resources.displayMetrics.densityDpi

    fun newDocument(fd: ParcelFileDescriptor, password: String?): PdfDocument =
        newDocument(ParcelFileDescriptor.AutoCloseInputStream(fd).use { it.readBytes() }, password)

    fun newDocument(data: ByteArray, password: String?): PdfDocument =
        Loader.loadPDF(data, password ?: "").use { document ->
            PdfDocument(document.pages.map { SizeF(it.cropBox.width, it.cropBox.height) })
        }

    fun getPageCount(doc: PdfDocument) = doc.pageSizes.size

    fun getPageSize(doc: PdfDocument, index: Int) = doc.pageSizes[index].let {
        Size((it.width * densityDpi / 72).toInt(), (it.height * densityDpi / 72).toInt())
    }

    fun openPage(doc: PdfDocument, pageIndex: Int): Long = pageIndex.toLong()

    /** The renderer thread may still call this after the document was closed, with a null one. */
    fun renderPageBitmap(
        doc: PdfDocument?, bitmap: Bitmap, pageIndex: Int, startX: Int, startY: Int, drawSizeX: Int, drawSizeY: Int,
        renderAnnot: Boolean,
    ) {
    }

    /**
     * Always empty here; pdfium returns the page's links.
     */
    fun getPageLinks(doc: PdfDocument, pageIndex: Int): List<PdfDocument.Link> = emptyList()

    /** Maps a rectangle in page points (origin bottom left) onto the page as drawn; rotation is not read. */
    fun mapRectToDevice(
        doc: PdfDocument, pageIndex: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, coords: RectF,
    ): RectF {
        val page = doc.pageSizes[pageIndex]
        fun x(value: Float) = startX + value / page.width * sizeX
        fun y(value: Float) = startY + (1 - value / page.height) * sizeY
        return RectF(x(coords.left), y(coords.top), x(coords.right), y(coords.bottom))
    }

    fun getDocumentMeta(doc: PdfDocument) = PdfDocument.Meta()

    fun getTableOfContents(doc: PdfDocument): List<PdfDocument.Bookmark> = emptyList()

    /**
     * Frees nothing here; pdfium releases the native document.
     */
    fun closeDocument(doc: PdfDocument) {}
}
