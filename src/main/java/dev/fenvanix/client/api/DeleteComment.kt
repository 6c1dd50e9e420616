/*
 * Asks the backend to delete one episode comment thread by its id, signed with the stored session
 * and cookies, and returns the raw reply.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Connection
import org.jsoup.Jsoup

suspend fun deleteComment(threadId: String) : String? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies
        val session = PreferenceHelper.session

        // The body comes back unparsed, so the caller must judge from it whether the delete
        // worked. Any exception, including a null session at the !!, falls through to the null
        // below.
        return@withContext Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("act", "comments")
            .data("type", "del")
            .data("sub", "episode")
            .data("id", threadId)
            .data("session", session!!)
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()
            .body()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
