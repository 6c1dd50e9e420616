/*
 * Immutable pairing of an image URL with its description text.
 */
package dev.fenvanix.client.items

data class ImageBlockItem(
        val imageURL: String,
        val description: String
    )
