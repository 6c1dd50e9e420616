/*
 * Asks the backend for the watched marks of one series and returns them as strings taken from the
 * JSON data array, or null on any network or JSON error. Unlike search and comment posting, no
 * session field is sent, only cookies.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

fun getWatchedList(serieId: String): List<String>? {
    return try {
        val cookies = PreferenceHelper.cookies
        val watchedListData = Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("act", "serial")
            .data("type", "getmarks")
            .data("id", serieId)
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()
            .body()
        val watchedListResultArray = JSONObject(watchedListData).getJSONArray("data")
        // The list has one entry per array element, in array order; an empty data array gives an
        // empty list, not null.
        MutableList(watchedListResultArray.length()) { i ->
            watchedListResultArray.getString(i)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
