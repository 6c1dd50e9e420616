/*
 * Runs a series search by POSTing the query to the backend endpoint with the stored session and
 * cookies, then maps the JSON reply into SearchItem objects. Unlike the HTML scrapers, results
 * come from the JSON path data.series. Each entry must carry the strings title, title_orig, icon,
 * id and link.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.items.SearchItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

fun getSearchList(query: String): List<SearchItem>? {
    return try {
        val infoList = mutableListOf<SearchItem>()
        val cookies = PreferenceHelper.cookies
        val session = PreferenceHelper.session
        val searchResult = Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("session", session)
            .data("act", "common")
            .data("type", "search")
            .data("val", query)
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()
            .body()
        // getJSONObject and getJSONArray throw if data or series is missing; the catch then
        // returns null for the whole search instead of an empty list.
        val searchResultObj = JSONObject(searchResult).getJSONObject("data")
        val searchResultArray = searchResultObj.getJSONArray("series")
        for (i in 0 until searchResultArray.length()) {
            val series = searchResultArray.getJSONObject(i)
            val seriesNameRu = series.getString("title")
            val seriesNameEn = series.getString("title_orig")
            val poster =
                "https:" + series.getString("icon").replace("icon.jpg", "poster.jpg")
            val seriesId = series.getString("id")
            val seriesUrl = GlobalVariables.MAIN_URL + series.getString("link")

            infoList.add(SearchItem(seriesNameRu, seriesNameEn, poster, seriesId, seriesUrl))
        }
        infoList
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
