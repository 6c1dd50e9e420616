/*
 * Holds one video's URL, cover image URL and description, all read-only.
 */
package dev.fenvanix.client.items

data class VideoBlockItem(
    val videoURL: String,
    val videoCoverURL: String,
    val description: String
)
