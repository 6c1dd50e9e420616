/*
 * Pairs a text string with optional images and an optional video.
 */
package dev.fenvanix.client.items

data class TextBlock(
    val imagesBlock: List<ImageBlockItem>?,
    val videoBlock: VideoBlockItem?,
    val textBlock: String
)
