package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

/**
 * Reads the session key the site embeds in its pages as <meta name="session"> and stores it.
 * The key belongs to the visitor cookie, so a cookie the page sets (the site sets one when the
 * stored cookies are unknown to it) is merged into the stored cookies too. Returns true when a key
 * was stored, false when the page has none (the stored key is left alone), null when the request
 * fails.
 */
suspend fun getSession(): Boolean? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies

        val response = Jsoup.connect(GlobalVariables.MAIN_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .execute()
        val session = response.parse().select("meta[name=session]").attr("content")

        if (response.cookies().isNotEmpty()) PreferenceHelper.cookies = cookies + response.cookies()
        if (session.isEmpty()) return@withContext false

        PreferenceHelper.session = session
        return@withContext true
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
