/*
 * Sends an episode rating to the backend as a POST form that carries the stored session and
 * cookies, and turns the response into a three-valued result.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import org.jsoup.Connection
import org.jsoup.Jsoup

/**
 * Returns true when the response body contains the text "error" and false when it does not, so
 * true signals a reported error. Any exception while sending or reading the response is printed
 * and gives null.
 */
fun setRating(rating: String): Boolean? {
    return try {
        val cookies = PreferenceHelper.cookies
        val session = PreferenceHelper.session
        Jsoup.connect(GlobalVariables.BACKEND_URL)
                .header("Referer", "https://www.fenvanix.uno")
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
                .data("session", session)
                .data("act", "serial")
                .data("type", "rate_episode")
                .data("val", rating)
                .cookies(cookies)
                .method(Connection.Method.POST)
                .execute()
                .body()
                .contains("error")
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
