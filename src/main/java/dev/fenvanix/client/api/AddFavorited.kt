/*
 * Sends a follow request for one series id to the backend as a form POST, using the stored cookies
 * and session, and turns the reply text into a flag.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Connection
import org.jsoup.Jsoup

suspend fun addFavorited(id: String): Boolean? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies
        val session = PreferenceHelper.session

        val result = Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("session", session!!)
            .data("act", "serial")
            .data("type", "follow")
            .data("id", id)
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()
            .body()

        // True means the reply body contains "error" somewhere, and false means it does not.
        return@withContext result.contains("error")
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // This is reached only after an exception, such as a null stored session hitting the !! or a
    // network failure. So null means the request failed, not that the server gave an answer.
    null
}
