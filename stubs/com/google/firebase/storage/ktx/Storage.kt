// Stand-in for the Firebase Storage SDK: a bucket is a folder named after it inside the folder
// that the system property firebase.storage.root names.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import java.io.File

fun Firebase.storage(url: String): FirebaseStorage =
    FirebaseStorage(File(System.getProperty("firebase.storage.root", "firebase-storage"), url.removePrefix("gs://")))
