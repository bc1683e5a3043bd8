/*
 * Mutable data holder for a card's identity, display fields, collapse flags and named children.
 */
package com.example.pentareader

class Card {
    var id: Int = 0
    var iconId: Int = 0
    var path: String = ""
    var title: String = ""
    var isCollapsable: Boolean = true
    var isCollapsed: Boolean = false
    /**
     * LinkedHashMap keeps children iterating in insertion order.
     */
    var childs: MutableMap<String, CardChild> = LinkedHashMap()
}
