// Stand-in for the Firebase Storage SDK: what listAll finds directly under a reference.
package com.google.firebase.storage

class ListResult(val prefixes: List<StorageReference>, val items: List<StorageReference>)
