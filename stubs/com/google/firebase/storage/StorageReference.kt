// Stand-in for the Firebase Storage SDK: a path in a bucket folder, where a folder is a prefix and
// a file an item.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Objects

class StorageReference internal constructor(private val bucket: File, val path: String) {
    val name: String get() = path.substringAfterLast('/')

    fun child(childPath: String) =
        StorageReference(bucket, "$path/$childPath".split('/').filter { it.isNotEmpty() }.joinToString("/", "/"))

    fun listAll(): Task<ListResult> {
        // A missing folder fails here; real Storage lists it as empty.
        val entries = File(bucket, path).listFiles()
            ?: return Tasks.forException(IOException("Cannot list '$path'"))
        val (prefixes, items) = entries.sortedBy { it.name }.partition { it.isDirectory }
        return Tasks.forResult(ListResult(prefixes.map { child(it.name) }, items.map { child(it.name) }))
    }

    fun getFile(destination: File) = FileDownloadTask(File(bucket, path), destination)

    /** A reference is its bucket and path: listing a folder twice gives equal references. */
    override fun equals(other: Any?) = other is StorageReference && other.bucket == bucket && other.path == path

    override fun hashCode() = Objects.hash(bucket, path)
}
