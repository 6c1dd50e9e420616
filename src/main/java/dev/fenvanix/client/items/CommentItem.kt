package dev.fenvanix.client.items

/**
 * Defaults allow construction with no arguments; each instance gets its own new replyList, never a
 * shared one.
 */
data class CommentItem(var nickname: String = "",  // nickname
                       var myComment: Boolean = false,  // my comment indicator
                       var text: String = "",  // text of the comment
                       var pageCount: Int = 1, // page indicator
                       var commentPage: Int = 1, // comment page
                       var rating: String = "", // nickname rating
                       var avatarURL: String = "", // nickname avatar
                       var date: String = "", // comment date
                       var episodeId: String = "", // episode id
                       var threadId: String = "", // thread id
                       var replyList: MutableList<ReplyCommentItem> = ArrayList())// comment on comment
