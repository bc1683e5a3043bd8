/*
 * Shows a list of folder cards from a Firebase Storage bucket and a card of files already saved in
 * app storage. From the list the user can download a remote file into app storage, delete a saved
 * file, or open a saved file in a PDF view that can scroll by itself. reload() rebuilds state in a
 * fixed order: it clears cardElements and the list view, adds the downloads card from fileList(),
 * lists bucket folders, and only after that listing completes draws every card. Each card and
 * child has a hash-based id, which is also set as the view id of its clickable views, so click
 * handlers find their data in cardElements, parentIds and downloadedPaths by that id. Every change
 * of state is shown by removing all card views and redrawing from cardElements.
 */
package com.example.pentareader

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage

import java.io.File

class MainActivity : AppCompatActivity() {
    /**
     * Root reference of the bucket, set in onCreate before reload() runs; every listing and
     * download here resolves paths against it.
     */
    private lateinit var storage: StorageReference
    private var tag: String = "penta-reader"
    /**
     * Cards to draw, keyed by the decimal string of each card's id. mutableMapOf keeps insertion
     * order, so the downloads card put first by reload() is drawn first. Putting an existing key
     * again replaces the card but keeps its position.
     */
    private val cardElements = mutableMapOf<String, Card>()
    /**
     * Maps a remote file's id to the id of the folder card it was listed under.
     * syncFirebaseChildren fills it, and the download action reads it to find the parent card.
     */
    private val parentIds: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Maps a saved file's id, the hash of its file name, to its absolute path under filesDir. The
     * open and delete actions look it up by the clicked view's id.
     */
    private val downloadedPaths: MutableMap<Int, String> = mutableMapOf()
    /**
     * Created in onCreate. The listeners and onDestroy only use it after that.
     */
    lateinit var timeHandler: Handler

    /**
     * Each plus or minus click changes scrollSpeed by this step. No bound is applied, so speed can
     * reach zero or below, and scrollUpdate uses the value as it is.
     */
    private var scrollStep = 1
    private var scrollSpeed = 1

    private val scrollUpdate = object : Runnable {
        override fun run() {
            // Reads the PDF view's position offset and sets it back with scrollSpeed/1000 added.
            // At speed 1 each tick adds 0.001; at speed 3 it adds 0.003.
            getPdfViewElement().positionOffset += (scrollSpeed.toFloat() / 1000)
            // The runnable reposts itself every 1 ms until pause, close or onDestroy removes it from
            // the handler.
            timeHandler.postDelayed(this, 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must be set before reload() below, which lists this reference.
        storage = Firebase.storage("gs://storage-bucket.example").reference

        getCloseIconElement().setOnClickListener {
            Log.d(tag, "Action back clicked")
            getCloseIconElement().visibility = View.GONE
            getPdfViewElement().visibility = View.GONE
            getCardsScrollElement().visibility = View.VISIBLE
            getControlBarElement().visibility = View.GONE
            // Clicking pause here removes the scroll runnable and swaps the pause icon for play,
            // so the next document opened starts without scrolling.
            getControlPauseElement().performClick()
        }

        reload()

        // Bound to the main looper, so scrollUpdate changes the PDF view on the UI thread.
        timeHandler = Handler(Looper.getMainLooper())

        getControlMinusElement().setOnClickListener {
            Log.d(tag, "Action control minus clicked")
            scrollSpeed -= scrollStep
            Log.d(tag, "New speed: $scrollSpeed")
        }
        // Pause starts hidden, so only play is offered at first. Play and pause each hide
        // themselves and show the other, so the runnable is posted again only after a pause.
        getControlPauseElement().visibility = View.GONE
        getControlPauseElement().setOnClickListener {
            Log.d(tag, "Action control pause clicked")
            timeHandler.removeCallbacks(scrollUpdate)
            getControlPauseElement().visibility = View.GONE
            getControlPlayElement().visibility = View.VISIBLE
        }
        getControlPlayElement().setOnClickListener {
            Log.d(tag, "Action control play clicked")
            timeHandler.post(scrollUpdate)
            getControlPlayElement().visibility = View.GONE
            getControlPauseElement().visibility = View.VISIBLE
        }
        getControlPlusElement().setOnClickListener {
            Log.d(tag, "Action control plus clicked")
            scrollSpeed += scrollStep
            Log.d(tag, "New speed: $scrollSpeed")
        }
    }

    override fun onDestroy() {
        // Removes any pending tick so the runnable stops touching the view once the activity is
        // destroyed.
        timeHandler.removeCallbacks(scrollUpdate)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the reload item to mark it handled; other items go to the superclass.
        return when (item.itemId) {
            R.id.reload_button -> {
                reload()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun reload() {
        // Order matters: the map is cleared first, then the downloads card is put, then remote
        // folders are added. The downloads card therefore stays the first entry and is not lost to
        // the clear.
        resetTmpStorage()
        refreshDownloadedFiles()
        syncFirebase {
            // The list is emptied again right before drawing, so the cards are added onto an empty
            // list.
            getCardsListElement().removeAllViews()
            refreshLayout()
        }
    }

    private fun resetTmpStorage() {
        Log.d(tag, "Reset storage.")
        cardElements.clear()
        getCardsListElement().removeAllViews()
    }

    private fun syncFirebase(callBack: () -> Unit) {
        Log.d(tag, "Sync with Firebase...")
        // listAll gives the folders (prefixes) and files (items) directly under the root. Only
        // prefixes become cards here, each starting collapsed; their files are fetched when the
        // card is expanded.
        storage.listAll()
            .addOnSuccessListener { list ->
                for (itemChild in list.prefixes) {
                    // The key is the same id as a string, so the collapse handler, which reads the
                    // id back from the icon view, finds the card with cardElements[id.toString()].
                    val cardId = itemChild.hashCode().toString()
                    cardElements.put(
                        cardId,
                        Card().apply {
                            id = itemChild.hashCode()
                            path = itemChild.path
                            iconId = R.drawable.ic_cloud
                            title = itemChild.name
                            isCollapsed = true
                        }
                    )
                }
            }
            .continueWith {
                // continueWith runs once the listing task completes, whether it succeeded or
                // failed. The list is redrawn either way; after a failure it holds only the
                // downloads card.
                callBack()
            }
    }

    private fun syncFirebaseChildren(parent: Card, callBack: (MutableMap<String, CardChild>) -> Unit) {
        Log.d(tag, "Sync CHILDREN with Firebase...")
        val children = mutableMapOf<String, CardChild>()
        // Lists only the files (items) directly inside the folder; subfolders are not read.
        storage.child(parent.path).listAll()
            .addOnSuccessListener { list ->
                for (itemChild in list.items) {
                    val cardId = itemChild.hashCode().toString()
                    children.put(cardId, CardChild().apply {
                        id = itemChild.hashCode()
                        path = itemChild.path
                        title = itemChild.name
                        iconId = R.drawable.ic_cloud_download
                    })
                    // Records the card the file belongs to. The download action needs this because
                    // the clicked view's id is all its handler receives.
                    parentIds.put(itemChild.hashCode(), parent.id)
                }
            }
            .continueWith {
                // Runs on completion. If the listing fails, the card gets an empty map and shows
                // the no-children text.
                callBack(children)
            }
    }

    private fun refreshDownloadedFiles() {
        Log.d(tag, "Sync downloads.")
        // fileList() gives the names of files in the app's private files directory. Sorting them
        // lists the downloads card alphabetically, since the map keeps insertion order. For
        // example, a file saved as Books-a.pdf gets the id "Books-a.pdf".hashCode() and the path
        // filesDir plus /Books-a.pdf.
        var downloadedElements = fileList()
        downloadedElements.sort()
        Log.d(tag, "Found ${downloadedElements.size} files downloaded.")
        val downloadedChildren = mutableMapOf<String, CardChild>()
        for (path in downloadedElements) {
            downloadedPaths.put(path.hashCode(), "${filesDir.path}/$path")
            downloadedChildren.put(
                path.hashCode().toString(),
                CardChild().apply {
                    id = path.hashCode()
                    this.path = path
                    title = path
                    // The trash icon marks a saved file. createCard checks this icon id to give
                    // the child open and delete actions instead of download.
                    iconId = R.drawable.ic_trash
                }
            )
        }
        // Stored under the decimal string of its own id, like the folder cards. Each download and
        // delete runs this method again, and this put then replaces the downloads card in place.
        cardElements.put(
            "1234567890",
            Card().apply {
                id = 1234567890
                path = "downloaded_elements"
                iconId = R.drawable.ic_book
                title = this@MainActivity.getString(R.string.downloads)
                childs = downloadedChildren
                // Not collapsable, so createCard draws no caret for it.
                isCollapsable = false
            }
        )
    }

    fun refreshLayout() {
        Log.d(tag, "Refresh layout.")
        // Adds one view per entry in map order. Callers remove the old views first; otherwise
        // cards would appear twice.
        for (cardElement in cardElements) {
            getCardsListElement().addView(
                createCard(cardElement.value)
            )
        }
    }

    private fun createCard(cardObj: Card): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL

        val cardTitle = LinearLayout(this)
        cardTitle.orientation = LinearLayout.HORIZONTAL
        cardTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.purple_500))
        cardTitle.setPadding(10, 0,10,0)

        // White tint so the icon shows on the purple title bar.
        val (cardIcon, cardIconParams) = getIcon(cardObj.iconId, R.color.white)
        cardTitle.addView(cardIcon, cardIconParams)

        val textColor = ContextCompat.getColor(this, R.color.white)
        val tv = TextView(this)
        tv.text = cardObj.title
        tv.setPadding(20, 20, 20, 20)
        tv.setTextColor(textColor)
        val tvParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        tvParams.weight = 1.0f
        tvParams.gravity = Gravity.TOP
        cardTitle.addView(tv, tvParams)

        if (cardObj.isCollapsable) {
            // A collapsed card shows the up caret; an expanded card shows the down caret.
            val (ivCollapse, ivCollapseParams) = getIcon(
                if (cardObj.isCollapsed) R.drawable.ic_caret_up
                else R.drawable.ic_caret_down,
                R.color.white
            )
            // The card id becomes the view id, which the handler reads back as it.id to find the
            // card.
            ivCollapse.id = cardObj.id
            ivCollapse.setOnClickListener {
                Log.d(tag, "Collapse icon clicked (id: ${it.id})")
                // Flips the stored flag only. The view is not changed directly; the whole list is
                // redrawn from the map below.
                cardElements[it.id.toString()]?.isCollapsed = cardElements[it.id.toString()]?.isCollapsed!!.not()

                if (cardElements[it.id.toString()]?.isCollapsed!!) {
                    getCardsListElement().removeAllViews()
                    refreshLayout()
                } else {
                    // Expanding fetches the folder's files again on every expand, replacing
                    // earlier children. The list is redrawn only after the listing completes.
                    syncFirebaseChildren(cardElements[it.id.toString()]!!, { children ->
                        cardElements[it.id.toString()]?.childs = children
                        getCardsListElement().removeAllViews()
                        refreshLayout()
                    })
                }
            }
            cardTitle.addView(ivCollapse, ivCollapseParams)
        }

        val cardParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        cardParams.weight = 1.0f
        cardParams.topMargin= 10
        cardParams.bottomMargin = 10
        cardParams.rightMargin = 10
        cardParams.leftMargin = 10
        card.addView(cardTitle, cardParams)

        val cardBody = LinearLayout(this)
        cardBody.orientation = LinearLayout.VERTICAL
        // Collapsed cards keep their body built but hidden.
        cardBody.visibility = if (cardObj.isCollapsed) View.GONE else View.VISIBLE
        // An empty child map gets a placeholder text, for example a folder with no files or a
        // downloads card with no saved files.
        if (cardObj.childs.isEmpty()) {
            val (emptyElement, emptyElementParams) = noChildrenElement()
            cardBody.addView(emptyElement, emptyElementParams)
        }
        // Deletes the saved file named by the clicked icon's id, rebuilds the downloads card from
        // the files directory, and redraws.
        val removeFileAction: (View) -> Unit = {
            Log.d(tag, "Action remove icon clicked (id: ${it.id})")
            File(downloadedPaths[it.id]!!).delete()
            getCardsListElement().removeAllViews()
            refreshDownloadedFiles()
            refreshLayout()
        }
        // Loads the saved file into the PDF view and swaps the card list for the viewer, close
        // icon and control bar. Scrolling does not start until play is pressed.
        val viewPdfTextAction: (View) -> Unit = {
            Log.d(tag, "Action text clicked (id: ${it.id})")
            getPdfViewElement().fromFile(File(downloadedPaths[it.id]!!)).load()
            getCardsScrollElement().visibility = View.GONE
            getPdfViewElement().visibility = View.VISIBLE
            getCloseIconElement().visibility = View.VISIBLE
            getControlBarElement().visibility = View.VISIBLE

        }
        // Finds the parent card through parentIds and the child in its childs by the clicked id.
        // It downloads into a temp file, then copies that into filesDir as parent title, dash,
        // child title; folder Books and file a.pdf give Books-a.pdf.
        val downloadFileIconAction: (View) -> Unit = {
            Log.d(tag, "Action download icon clicked (id: ${it.id})")
            val parent = cardElements[parentIds[it.id].toString()]
            val child = parent?.childs!![it.id.toString()]
            val localFile: File = File.createTempFile("pentagram_", "_pdf")
            val downloadTask = storage.child(child?.path!!).getFile(localFile)
            downloadTask.addOnSuccessListener {
                Log.d(tag, "File '${localFile.path}' downloaded.")
                // createNewFile leaves an existing file in place and writeBytes overwrites its
                // contents, so downloading the same file twice replaces the saved copy.
                val newDownload = File(filesDir, "${parent.title}-${child.title}")
                newDownload.createNewFile()
                newDownload.writeBytes(localFile.readBytes())
                localFile.delete()
                getCardsListElement().removeAllViews()
                refreshDownloadedFiles()
                refreshLayout()
            }.addOnProgressListener { state ->
                getDownloadProgressElement().visibility = View.VISIBLE
                // Percent of bytes received: 512 of 2048 bytes gives 25.0, shown as 25.
                val progress = 100.0 * state.bytesTransferred / state.totalByteCount
                getDownloadProgressElement().progress = progress.toInt()
            }.addOnCompleteListener {
                // Runs after success and after failure, so the bar is hidden either way.
                getDownloadProgressElement().visibility = View.GONE
            }.addOnFailureListener {
                Log.e(tag, "Failure downloading file.")
            }
        }
        // Children with the trash icon are saved files: the title opens them and the icon deletes
        // them. Other children get a plain title and a download icon.
        for (child in cardObj.childs) {
            val (cardBodyChild, cardBodyChildParams) = createCardBodyChild(
                child = child.value,
                onClickAction = if (child.value.iconId == R.drawable.ic_trash) { viewPdfTextAction } else { null},
                onIconAction = if (child.value.iconId == R.drawable.ic_trash) {removeFileAction} else { downloadFileIconAction }
            )
            cardBody.addView(cardBodyChild, cardBodyChildParams)
        }
        card.addView(cardBody)

        return card
    }

    private fun createCardBodyChild(
        child: CardChild,
        onClickAction: ((View) -> Unit)?,
        onIconAction: (View) -> Unit,
    ): Pair<LinearLayout, LinearLayout.LayoutParams> {
        //  Children LAYOUT
        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.HORIZONTAL

        //  Title
        val tv = TextView(this)
        // The title and the icon share the child's id, so either action can look up the child's
        // data from the clicked view.
        tv.id = child.id
        tv.text = child.title
        tv.setPadding(20, 20, 20, 20)
        if (onClickAction != null) {
            val spanString = SpannableString(child.title)
            // Underlines the whole title to mark it as clickable; only titles that have an action
            // get the span.
            spanString.setSpan(UnderlineSpan(), 0, child.title.length, 0)
            tv.text = spanString
            tv.setOnClickListener { onClickAction(it) }
        }
        val paramsTv = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        paramsTv.weight = 1.0f
        paramsTv.gravity = Gravity.TOP
        ll.addView(tv, paramsTv)

        //  ICON (actions)
        val (iv, ivParams) = getIcon(child.iconId, R.color.black)
        iv.id = child.id
        iv.setOnClickListener { onIconAction(it) }
        ll.addView(iv, ivParams)

        val layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        layoutParams.weight = 1.0f
        layoutParams.gravity = Gravity.TOP
        // The left margin of 80 indents children under their card title.
        layoutParams.setMargins(80, 10, 30, 10)

        return Pair(ll, layoutParams)
    }

    private fun getCardsScrollElement(): ScrollView {
        return findViewById(R.id.firebase_scroll)
    }

    fun getCardsListElement(): LinearLayout {
        return findViewById(R.id.firebase_elements)
    }

    private fun getDownloadProgressElement(): ProgressBar {
        return findViewById(R.id.progress_element)
    }

    private fun getPdfViewElement(): PDFView {
        return findViewById(R.id.pdfView)
    }

    private fun getCloseIconElement(): ImageView {
        return findViewById(R.id.closeIcon)
    }

    private fun getControlBarElement(): LinearLayout {
        return findViewById(R.id.control_bar)
    }

    private fun getControlMinusElement(): ImageView {
        return findViewById(R.id.control_minus)
    }

    private fun getControlPauseElement(): ImageView {
        return findViewById(R.id.control_pause)
    }

    private fun getControlPlayElement(): ImageView {
        return findViewById(R.id.control_play)
    }

    private fun getControlPlusElement(): ImageView {
        return findViewById(R.id.control_plus)
    }

    private fun noChildrenElement(): Pair<TextView, LinearLayout.LayoutParams> {
        val tv = TextView(this)
        tv.text = this.getString(R.string.no_childs)
        tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
        val tvParams= LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
            1.0f
        )
        tvParams.setMargins(10, 10,10,10)
        return Pair(tv, tvParams)
    }

    /**
     * Sets the drawable as the view's background and tints it through backgroundTintList, so the
     * given color recolors the icon.
     */
    private fun getIcon(id: Int, color: Int): Pair<ImageView, LinearLayout.LayoutParams> {
        val iconColor = ContextCompat.getColor(this, color)
        val iv = ImageView(this)
        iv.layoutDirection = View.LAYOUT_DIRECTION_LTR
        iv.backgroundTintList = ColorStateList.valueOf(iconColor)
        iv.setBackgroundResource(id)
        val params = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL
        return Pair(iv, params)
    }
}
