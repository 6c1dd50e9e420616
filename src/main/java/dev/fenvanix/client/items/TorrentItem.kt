/*
 * Pairs a torrent's display name with its download URL, both mutable.
 */
package dev.fenvanix.client.items

data class TorrentItem(
    var name: String,
    var downloadURL: String,
)
