/*
 * Scrapes one page of the new-episodes listing, either the general one or the favorites-only one,
 * into NewSeriesItem objects. The request carries the cookies stored in PreferenceHelper. Jsoup
 * parses the HTML, and each div.row under div.body is read field by field with CSS selectors. Any
 * exception, from the network or from parsing, is printed and makes the whole result null. Callers
 * must therefore tell null (failure) apart from an empty list (no rows matched).
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import org.jsoup.Jsoup

fun getNewSeriesList(favorites: Boolean, page: Int): List<NewSeriesItem>? {
    return try {
        val infoList = mutableListOf<NewSeriesItem>()
        val cookies = PreferenceHelper.cookies
        val newSeriesDoc = Jsoup.connect(
            when (favorites) {
                // The page number is appended as "page_N", so page 3 gives the chosen base URL
                // followed by "page_3".
                true -> GlobalVariables.NEW_SERIES_FAVORITES_URL + "page_" + page
                false -> GlobalVariables.NEW_SERIES_URL + "page_" + page
            }
        )
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .execute()
            .parse()
        val newSeries = newSeriesDoc.select("div.body div.row")
        for (row in newSeries) {
            val seriesNameRu = row.select("div.name-ru").text()
            val seriesNameEn = row.select("div.name-en").text()
            val releaseDate = row.select("div.picture-box div.overlay div.right-part").text()
            // The thumbnail is swapped for the larger poster image
            val poster = row.select("div.picture-box img.thumb").attr("src")
                .replace("image.jpg", "shmoster_s1.jpg")
            // The src value is treated as scheme-relative, so "https:" is prefixed; a row with no
            // thumbnail still yields the bare string "https:".
            val posterUrl = "https:$poster"
            val episode = row.select("div.picture-box div.overlay div.left-part").text()
            val rating = row.select("div.mark-green-box").text()
            val comments = row.select("a.comment-blue-box").text()
            val episodeURL = GlobalVariables.MAIN_URL + row.select("a[style]").attr("href")
            // Everything before the first "season" is kept as the series URL; if "season" does not
            // occur, substringBefore returns the whole episode URL.
            val serieURL = episodeURL.substringBefore("season")
            val episodeId = row.select("div.haveseen-btn").attr("data-episode")
            // A row without the button gives an empty class attribute and so false, the same as an
            // unchecked one.
            val checked = row.select("div.haveseen-btn").attr("class").contains("checked")
            infoList.add(
                NewSeriesItem(
                    seriesNameRu,
                    seriesNameEn,
                    episode,
                    releaseDate,
                    rating,
                    posterUrl,
                    episodeURL,
                    comments,
                    serieURL,
                    episodeId,
                    checked
                )
            )
        }
        infoList
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
