package dev.fenvanix.client.api

import dev.fenvanix.client.items.CommentItem
import dev.fenvanix.client.items.ReplyCommentItem
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

/**
 * Loads page `page` of the comments on the episode or news page at url (sent as ?page=N; the site
 * clamps it to the pages there are). type ("episode" or "news") picks the page's comments block,
 * and id (the episode or news id) is copied into every item. pageCount and commentPage come from
 * the block's pager. myComment is true where the site offers the signed-in user a delete link.
 * Avatar srcs have no scheme. A page without that block returns null.
 */
suspend fun getCommentsList(url: String, page: Int, id: String, type: String): List<CommentItem>? =
    withContext(Dispatchers.IO) {
        try {
            val cookies = PreferenceHelper.cookies
            val list: MutableList<CommentItem> = mutableListOf()

            val result = Jsoup.connect(url)
                .header("Referer", "https://www.fenvanix.uno")
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
                .data("page", page.toString())
                .cookies(cookies)
                .get()

            val block = result.selectFirst("div.comments[data-type=$type]")!!
            val pager = block.selectFirst("div.comments-pager")!!
            val pageCount = pager.attr("data-pages").toInt()
            val commentPage = pager.attr("data-page").toInt()

            for (comment in block.select("div.comment")) {
                // Replies sit in their own block with their own classes, so these selects only
                // see the thread's first comment.
                val main = comment.selectFirst("div.comment-main")!!
                val replies = comment.select("div.replies div.reply").mapTo(mutableListOf()) { reply ->
                    ReplyCommentItem(
                        nickname = reply.select("span.nickname").text(),
                        text = reply.select("div.reply-text").html(),
                        replyName = reply.select("span.reply-to").text(),
                        avatarURL = "https:" + reply.select("img.avatar").attr("src"),
                        date = reply.select("span.date").text(),
                        episodeId = id,
                        threadId = reply.attr("data-id"),
                        parentThreadId = reply.attr("data-parent"),
                        username = reply.attr("data-username")
                    )
                }
                list.add(
                    CommentItem(
                        nickname = main.select("span.nickname").text(),
                        myComment = main.select("a.comment-delete").isNotEmpty(),
                        text = main.select("div.comment-text").html(),
                        pageCount = pageCount,
                        commentPage = commentPage,
                        rating = main.select("span.user-rating").text(),
                        avatarURL = "https:" + main.select("img.avatar").attr("src"),
                        date = main.select("span.date").text(),
                        episodeId = id,
                        threadId = comment.attr("data-id"),
                        replyList = replies
                    )
                )
            }

            return@withContext list
        } catch (e: Exception) {
            e.printStackTrace()
        }
        null
    }
