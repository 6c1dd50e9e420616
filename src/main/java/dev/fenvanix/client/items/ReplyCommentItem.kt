/*
 * Holds a reply comment as nine mutable strings; every default is empty, so it can be built with
 * no arguments.
 */
package dev.fenvanix.client.items

data class ReplyCommentItem(
    var nickname: String = "",
    var text: String = "",
    var replyName: String = "",
    var avatarURL: String = "",
    var date: String = "",
    var episodeId: String = "",
    var threadId: String = "",
    var parentThreadId: String = "",
    var username: String = ""
)
