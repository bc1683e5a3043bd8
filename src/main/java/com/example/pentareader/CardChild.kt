/*
 * Plain holder for a listed entry's id, icon id, path and title.
 */
package com.example.pentareader

class CardChild {
    var id: Int = 0
    var iconId: Int = 0
    var path: String = ""
    var title: String = ""
}
