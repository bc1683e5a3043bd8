/*
 * Robolectric tests that drive MainActivity only through its views. Each test seeds folders in a
 * temporary storage bucket and PDFs in the app's filesDir, calls start(), then clicks views and
 * checks what shows. Cards are found by child position: child 0 of a card is its title row and
 * child 1 is its body of rows. Clicks queue work on the main looper, so each click idles that
 * looper before anything is checked. PDF loading also runs on a background thread, so those tests
 * poll with waitFor.
 */
package com.example.pentareader

import android.os.Looper
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh root for each test, so the bucket and its listings start empty.
     */
    @get:Rule val temp = TemporaryFolder()
    private lateinit var bucket: File
    private lateinit var filesDir: File
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the controller, so this works only after start().
     */
    private val activity get() = controller.get()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun makeBucket() {
        // Must be set before start(), so storage resolves the bucket under the temporary root and
        // not under the relative default folder firebase-storage.
        System.setProperty("firebase.storage.root", temp.root.path)
        bucket = File(temp.root, "storage-bucket.example").apply { mkdirs() }
        // Downloads land here and the Downloads card lists this folder, so the tests seed and
        // check PDFs here directly.
        filesDir = RuntimeEnvironment.getApplication().filesDir
    }

    private fun start() {
        // setup() runs the activity through create, start and resume, so the first listing happens
        // here. Files changed afterwards show only after a reload.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Assumes every child of the list is a card ViewGroup.
     */
    private fun cards() = (view(R.id.firebase_elements) as ViewGroup).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
    }

    private fun card(title: String) = cards().single { cardTitle(it) == title }
    /**
     * Index 1 of the title row is the title. Folder cards also have a caret at index 2.
     */
    private fun cardTitle(card: ViewGroup) = (titleRow(card).getChildAt(1) as TextView).text.toString()
    private fun titleRow(card: ViewGroup) = card.getChildAt(0) as ViewGroup
    private fun body(card: ViewGroup) = card.getChildAt(1) as ViewGroup
    private fun rows(card: ViewGroup) = (0 until body(card).childCount).map { body(card).getChildAt(it) }

    /** Each row's title, "[u]" marking an underlined one; the no-files line is kept as it is. */
    private fun rowTexts(card: ViewGroup) = rows(card).map { row ->
        val text = (if (row is ViewGroup) row.getChildAt(0) else row) as TextView
        // True only when the text is a Spanned holding at least one UnderlineSpan, so a plain
        // String counts as not underlined.
        val underlined = (text.text as? Spanned)?.getSpans(0, text.length(), UnderlineSpan::class.java)?.isNotEmpty() == true
        text.text.toString() + if (underlined) "[u]" else ""
    }

    /** The row of a file: its title, then its action icon. */
    private fun row(card: ViewGroup, title: String) =
        rows(card).map { it as ViewGroup }.single { (it.getChildAt(0) as TextView).text.toString() == title }

    private fun click(view: View) {
        // performClick returns false when no listener is set, so this also checks that the view is
        // clickable.
        assertTrue(view.performClick())
        looper.idle()
    }

    private fun openFolder(title: String) = click(titleRow(card(title)).getChildAt(2))

    private fun pdf(name: String, pages: Int) =
        PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage(PDRectangle.A4)) }; doc.save(File(filesDir, name)) }

    private fun view(id: Int): View = activity.requireViewById(id)

    private fun openPdf(name: String, pages: Int): PDFView {
        // Child 0 of a Downloads row is its title, which opens the PDF. Child 1 is the trash icon.
        click(row(card("Downloads"), name).getChildAt(0))
        val pdfView = view(R.id.pdfView) as PDFView
        waitFor { pdfView.pageCount == pages }
        assertEquals(pages, pdfView.pageCount)
        return pdfView
    }

    /** PDFView decodes on a background thread and reports on the main one. */
    private fun waitFor(done: () -> Boolean) {
        // Ten seconds in nanoseconds. On timeout it returns silently, so callers assert the
        // condition themselves.
        val deadline = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < deadline) {
            // Advancing the clock delivers messages the viewer posted, and the sleep gives its
            // background thread time to post them.
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun openingTheAppShowsDownloadsThenOneCollapsedCardPerFolder() {
        File(bucket, "beta/inner").mkdirs()
        File(bucket, "alpha").mkdirs()
        // A plain file at the bucket root is an item and gets no card. beta/inner is nested and
        // gets no card either, so only the top-level folders appear.
        File(bucket, "top.pdf").writeText("not a folder")
        File(filesDir, "z.pdf").writeText("z")
        File(filesDir, "m.pdf").writeText("m")
        start()

        // Downloads comes first and folders follow by name, although beta was created before
        // alpha.
        assertEquals(listOf("Downloads", "alpha", "beta"), cards().map(::cardTitle))
        val downloads = card("Downloads")
        // Downloads has no caret, so its title row has 2 children against 3 for a folder.
        assertEquals(2, titleRow(downloads).childCount)
        assertEquals(listOf("m.pdf[u]", "z.pdf[u]"), rowTexts(downloads))
        for (folder in listOf("alpha", "beta")) {
            assertEquals(3, titleRow(card(folder)).childCount)
            assertEquals(View.GONE, body(card(folder)).visibility)
        }
    }

    @Test
    fun reloadShowsWhatWasAddedAndRemoved() {
        File(bucket, "old").mkdirs()
        start()
        // An empty Downloads folder shows the single no-files line.
        assertEquals(listOf(activity.getString(R.string.no_childs)), rowTexts(card("Downloads")))
        File(bucket, "old").delete()
        File(bucket, "new").mkdirs()
        File(filesDir, "added.pdf").writeText("a")

        click(view(R.id.reload_button))

        // Downloads plus new: old is gone after the reload.
        assertEquals(2, cards().size)
        assertEquals(View.GONE, body(card("new")).visibility)
        assertEquals(listOf("added.pdf[u]"), rowTexts(card("Downloads")))
    }

    @Test
    fun caretListsTheFolderFilesAndClosesAgain() {
        // The sub folder is a prefix, not an item, so only a.pdf and b.pdf are listed, sorted by
        // name.
        File(bucket, "docs/sub").mkdirs()
        File(bucket, "docs/b.pdf").writeText("b")
        File(bucket, "docs/a.pdf").writeText("a")
        start()

        openFolder("docs")
        assertEquals(View.VISIBLE, body(card("docs")).visibility)
        assertEquals(listOf("a.pdf", "b.pdf"), rowTexts(card("docs")))
        openFolder("docs")
        assertEquals(View.GONE, body(card("docs")).visibility)
    }

    @Test
    fun folderWithNoFilesOrThatCannotBeListedShowsTheNoFilesLine() {
        File(bucket, "empty/sub").mkdirs()
        File(bucket, "gone").mkdirs()
        start()
        // Deleted after the first listing, so its card exists but listing it then fails.
        File(bucket, "gone").delete()

        openFolder("empty")
        openFolder("gone")
        for (folder in listOf("empty", "gone")) {
            assertEquals(listOf(activity.getString(R.string.no_childs)), rowTexts(card(folder)))
        }
    }

    @Test
    fun downloadCopiesTheBytesAndListsTheFile() {
        File(bucket, "docs").mkdirs()
        // 20,000 bytes take three 8,192-byte reads, giving several progress reports.
        val bytes = ByteArray(20_000) { it.toByte() }
        File(bucket, "docs/a.pdf").writeBytes(bytes)
        start()
        openFolder("docs")

        assertTrue(row(card("docs"), "a.pdf").getChildAt(1).performClick())
        // Runs only the queued copy, which reports progress as it goes. The completion listeners
        // that hide the bar are still queued.
        looper.runOneTask()
        val progress = view(R.id.progress_element) as ProgressBar
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(100, progress.progress)
        looper.idle()

        assertEquals(View.GONE, progress.visibility)
        // The local name joins folder and file with '-', so docs/a.pdf becomes docs-a.pdf.
        assertArrayEquals(bytes, File(filesDir, "docs-a.pdf").readBytes())
        assertEquals(listOf("docs-a.pdf[u]"), rowTexts(card("Downloads")))
    }

    @Test
    fun downloadOfAMissingItemIsLoggedAndAddsNothing() {
        File(bucket, "docs").mkdirs()
        File(bucket, "docs/a.pdf").writeText("a")
        start()
        openFolder("docs")
        // Removed after listing, so the row still exists but opening the source then fails.
        File(bucket, "docs/a.pdf").delete()

        click(row(card("docs"), "a.pdf").getChildAt(1))

        assertEquals(View.GONE, view(R.id.progress_element).visibility)
        // The input is opened before the output, so the failed copy leaves no empty file behind.
        assertEquals(emptyList<String>(), filesDir.list()!!.toList())
        assertTrue(ShadowLog.getLogsForTag("penta-reader").any { it.type == Log.ERROR })
    }

    @Test
    fun trashIconDeletesTheDownload() {
        File(filesDir, "keep.pdf").writeText("k")
        File(filesDir, "drop.pdf").writeText("d")
        start()

        // Child 1 of a Downloads row is the trash icon.
        click(row(card("Downloads"), "drop.pdf").getChildAt(1))

        assertFalse(File(filesDir, "drop.pdf").exists())
        assertEquals(listOf("keep.pdf[u]"), rowTexts(card("Downloads")))
    }

    @Test
    fun titleOpensThePdfWithItsPages() {
        pdf("three.pdf", 3)
        pdf("five.pdf", 5)
        start()

        openPdf("three.pdf", 3)
        // Opening a PDF swaps the list out for the viewer, the close icon and the control bar.
        assertEquals(View.GONE, view(R.id.firebase_scroll).visibility)
        for (id in listOf(R.id.pdfView, R.id.closeIcon, R.id.control_bar)) assertEquals(View.VISIBLE, view(id).visibility)
        click(view(R.id.closeIcon))
        // A second document opened after closing must report its own 5 pages.
        openPdf("five.pdf", 5)
    }

    @Test
    fun closeIconReturnsToTheList() {
        pdf("three.pdf", 3)
        start()
        openPdf("three.pdf", 3)

        click(view(R.id.closeIcon))

        for (id in listOf(R.id.pdfView, R.id.closeIcon, R.id.control_bar)) assertEquals(View.GONE, view(id).visibility)
        assertEquals(View.VISIBLE, view(R.id.firebase_scroll).visibility)
    }

    @Test
    fun playPausePlusAndMinusDriveTheScroll() {
        pdf("three.pdf", 3)
        start()
        val pdfView = openPdf("three.pdf", 3)
        val play = view(R.id.control_play)
        val pause = view(R.id.control_pause)

        click(play)
        assertEquals(View.GONE, play.visibility)
        assertEquals(View.VISIBLE, pause.visibility)
        // 200 ms of playing must move the offset by more than 0.05.
        looper.idleFor(Duration.ofMillis(200))
        val moved = pdfView.positionOffset
        assertTrue("offset $moved", moved > 0.05f)

        click(pause)
        assertEquals(View.VISIBLE, play.visibility)
        looper.idleFor(Duration.ofMillis(50))
        // A delta of 0 means pause stops all movement.
        assertEquals(moved, pdfView.positionOffset, 0f)

        click(view(R.id.control_plus))
        click(play)
        looper.idleFor(Duration.ofMillis(20))
        // After one plus, just 20 ms must move more than 0.03, which is faster than the first rate
        // of 0.05 in 200 ms.
        val faster = pdfView.positionOffset - moved
        click(pause)
        assertTrue("step $faster", faster > 0.03f)

        repeat(3) { click(view(R.id.control_minus)) }
        click(play)
        looper.idleFor(Duration.ofMillis(50))
        click(pause)
        // After three minuses, 50 ms moves less than the faster 20 ms step did.
        assertTrue(pdfView.positionOffset < moved + faster)

        click(play)
        // Destroyed while still playing, so nothing may stay scheduled afterwards.
        controller.pause().stop().destroy()
        looper.idleFor(Duration.ofMillis(50))
        // Duration.ZERO means the main looper holds no pending task, so the scroll loop stopped.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun fileThatIsNoPdfReportsALoadErrorAndTheAppGoesOn() {
        File(filesDir, "notes.pdf").writeText("plain text")
        start()

        click(row(card("Downloads"), "notes.pdf").getChildAt(0))
        // PDFBox cannot parse plain text, so the viewer logs an error under the PDFView tag.
        waitFor { ShadowLog.getLogsForTag("PDFView").any { it.type == Log.ERROR } }

        assertTrue(ShadowLog.getLogsForTag("PDFView").any { it.type == Log.ERROR })
        // The close icon still returns to the list after a failed load.
        click(view(R.id.closeIcon))
        assertEquals(View.VISIBLE, view(R.id.firebase_scroll).visibility)
    }
}
