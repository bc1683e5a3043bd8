// Stand-in for the Firebase Storage SDK: copies an item's bytes into a local file. The copy runs in a
// later message on the main thread, so every listener added right after getFile() hears of it, and
// listeners run on the main thread, as the real SDK's do.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.IOException

class FileDownloadTask internal constructor(source: File, destination: File) {
    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)

    private val completion = TaskCompletionSource<TaskSnapshot>()
    private val progressListeners = mutableListOf<OnProgressListener<TaskSnapshot>>()

    init {
        /**
         * The copy runs on the main thread here; the real SDK transfers off the main thread.
         */
        Handler(Looper.getMainLooper()).post {
            try {
                val total = source.length()
                var transferred = 0L
                source.inputStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            transferred += read
                            progressListeners.forEach { it.onProgress(TaskSnapshot(transferred, total)) }
                            read = input.read(buffer)
                        }
                    }
                }
                completion.setResult(TaskSnapshot(transferred, total))
            } catch (e: IOException) {
                completion.setException(e)
            }
        }
    }

    fun addOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>) =
        apply { completion.task.addOnSuccessListener(listener) }

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>) = apply { progressListeners += listener }

    fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>) =
        apply { completion.task.addOnCompleteListener(listener) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { completion.task.addOnFailureListener(listener) }
}
