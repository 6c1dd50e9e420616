/*
 * Fetches one page of the series catalogue from the backend as JSON and maps each entry of its
 * "data" array to an AllSeriesItem, keeping array order. Page, sort and category numbers go out as
 * form fields o, s and t, with cookies but no session. Any failure, from the network to a missing
 * required key, discards the whole page and yields null.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

suspend fun getAllSeriesList(page: Int, sortId: Int, categoryId: Int) : List<AllSeriesItem>? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies
        val list: MutableList<AllSeriesItem> = mutableListOf()

        val response = Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("act", "serial")
            .data("type", "search")
            .data("o", page.toString())
            .data("s", sortId.toString())
            .data("t", categoryId.toString())
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()
            .body()

        // JSONObject throws if the body is not a JSON object or has no "data" array, which ends in
        // the null result.
        val data = JSONObject(response).getJSONArray("data")

        for (i in 0 until data.length()) {
            val item: JSONObject = data.getJSONObject(i)
            val name = item.getString("title")
            val nameEng = item.getString("title_orig")
            // The rating is read as a number and printed with Double.toString, so 4 becomes "4.0".
            val ratingData = item.getDouble("rating").toString()
            // Removes every "image.jpg" from the protocol-relative image path, appends
            // "poster.jpg" and puts "https:" in front. A path ending in image.jpg therefore ends
            // in poster.jpg.
            val posterURL = "https:" + item.getString("img").replace("image.jpg", "") + "poster.jpg"
            val serieURL = GlobalVariables.MAIN_URL + item.getString("link")
            val serieId = item.getString("id")
            // Each key above aborts the whole list if it is missing. This flag is the exception,
            // because it is read under its own try.
            var favorited = false
            try {
                favorited = item.getBoolean("favorited")
            } catch (e: Exception) {
                // missing or malformed flag counts as not favorited
            }

            list.add(AllSeriesItem(name, nameEng, posterURL, ratingData, serieId, favorited, serieURL))
        }

        // An empty "data" array gives an empty list, not null.
        return@withContext list
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
