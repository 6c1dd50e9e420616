/*
 * Loads an episode page from the item's own URL and reads the breadcrumb, title, ratings, watched
 * state, poster and details out of the HTML with CSS selectors. It copies these into the
 * EpisodeItem it was given and returns that same object. Nothing is written to the item until
 * every value has been read, so any failure leaves it unchanged and returns null.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

suspend fun getEpisodeInfo(item: EpisodeItem) : EpisodeItem? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies

        val result: Document = Jsoup.connect(item.episodeURL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .get()

        // With no breadcrumb link, first() gives null and the !! throws here.
        val headerData: Element = result.select("div.title-block div.breadcrumbs-pane a").first()!!
        val name: String = headerData.text()
        // The breadcrumb link's href is appended to MAIN_URL to form the series URL.
        val serieURL: String = GlobalVariables.MAIN_URL + headerData.attr("href")
        // If no element matches, text() and attr() give an empty string, so these fields become ""
        // instead of failing.
        val title: String = result.select("div.seria-header h1.title-ru").text()
        val rating: String = result.select("div.title-block div.episode-mark-pane").text()
        val myRating: String = result.select("div.title-block div.mark-rate-count").text()
        val ratingId: String = result.select("div.title-block div.mark-rate-pane").attr("rel")
        // True when any matched button has the class checked, and false when none matches.
        val watched: Boolean = result.select("div.title-block div.isawthat-btn").hasClass("checked")
        // Takes the second link in head that has a rel attribute. If there are fewer than two, the
        // index throws and the call returns null.
        val posterURL: String = result.select("head link[rel]")[1].attr("href")
        // html() keeps the inner markup of the matched divs rather than plain text.
        val episodeInfo: String = result.select("div.title-block div.details-pane div").html()

        item.name = name
        item.title = title
        item.rating = rating
        item.myRating = myRating
        item.ratingId = ratingId
        item.posterURL = posterURL
        item.episodeInfo = episodeInfo
        item.serieURL = serieURL
        item.watched = watched

        // Returns the same instance that was passed in, now filled.
        return@withContext item
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
