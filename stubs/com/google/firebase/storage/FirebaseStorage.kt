// Stand-in for the Firebase Storage SDK: a bucket kept as a folder on this machine.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage internal constructor(bucket: File) {
    val reference = StorageReference(bucket, "")
}
