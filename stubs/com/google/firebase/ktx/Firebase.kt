// Stand-in for the Firebase SDK, which no registry here serves: the entry point that the
// extensions hang on.
package com.google.firebase.ktx

object Firebase
