/*
 * Marks one episode or a whole season as seen or unseen through a backend form POST that carries
 * the stored session and cookies. It returns a flag taken from the reply.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Connection
import org.jsoup.Jsoup

suspend fun addWatched(episodeType: Boolean, id: String, watched: Boolean): Boolean? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies
        val session = PreferenceHelper.session

        // If episodeType is true the type sent is markepisode, otherwise markseason, and id goes
        // out as "val" either way. If watched is true the mode sent is on, otherwise off.
        val result = Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("session", session!!)
            .data("act", "serial")
            .data("type", if (episodeType) "markepisode" else "markseason")
            .data("val", id)
            .data("auto", "0")
            .data("mode", if (watched) "on" else "off")
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()
            .body()

        // As in addFavorited, true means the reply contains "error".
        return@withContext result.contains("error")
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Null after any exception, such as a null session or a network failure.
    null
}
