/*
 * Holds one search item as five mutable strings, each defaulting to empty.
 */
package dev.fenvanix.client.items

data class SearchItem(
    var name: String = "",
    var nameEng: String = "",
    var posterURL: String = "",
    var serieId: String = "",
    var serieURL: String = ""
)
