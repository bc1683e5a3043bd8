// Stand-in for the Firebase Storage SDK: told of a running task's progress.
package com.google.firebase.storage

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}
