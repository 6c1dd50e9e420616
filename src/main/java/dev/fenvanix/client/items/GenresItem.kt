/*
 * Mutable wrapper around a single genre string; equality compares only that string.
 */
package dev.fenvanix.client.items

data class GenresItem(
    var genre: String
    )
