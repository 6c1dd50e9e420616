/*
 * Posts a comment on an episode through the backend endpoint, authenticated by the stored session
 * and cookies. It returns the raw response body unparsed, or null if the request throws, so
 * callers must read success from that body themselves.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import org.jsoup.Connection
import org.jsoup.Jsoup

fun sendComment(episodeId: String, text: String): String? {
    return try {
        val cookies = PreferenceHelper.cookies
        val session = PreferenceHelper.session
        Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("act", "comments")
            .data("type", "send_comment")
            .data("sub", "episode")
            .data("parent_id", "0")
            .data("reply", "0")
            .data("id", episodeId)
            .data("text", text)
            .data("session", session)
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()
            .body()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
