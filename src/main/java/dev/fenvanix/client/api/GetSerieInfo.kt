package dev.fenvanix.client.api

import dev.fenvanix.client.items.ChildEpisodeItem
import dev.fenvanix.client.items.ParentSeasonItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

/**
 * Loads the series page at item.serieURL, fills every field of item in place and returns that same
 * instance. Watched marks come from getWatchedList, since the page has none: an episode is watched
 * when marked, a season when it has released episodes and all of them are. Every read, the marks
 * included, comes before any assignment, so any failure leaves item unchanged and returns null.
 */
suspend fun getSerieInfo(item: SerieItem): SerieItem? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies

        val result = Jsoup.connect(item.serieURL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .get()

        val page = result.selectFirst("div.serial-page")!!
        val serieId = page.attr("data-id")
        val name = page.select("div.serial-header h1.title-ru").text()
        val nameEng = page.select("div.serial-header div.title-en").text()
        // Srcs have no scheme; the trailer's video URL is used as it is.
        val posterURL = "https:" + page.select("div.serial-poster img.poster").attr("src")
        val rating = page.select("div.serial-rating").text()
        val favorited = page.select("div.follow-btn").hasClass("checked")
        val serieStatus = page.select("div.serial-status").text()
        val serieInfo = page.select("div.serial-info").html()
        val serieDescription = page.select("div.serial-description").html()
        val trailer = page.selectFirst("div.serial-trailer")
        val trailerURL = trailer?.attr("data-video") ?: ""
        val imageTrailerURL = trailer?.let { "https:" + it.select("img.trailer-cover").attr("src") } ?: ""
        val genresList = page.select("div.serial-genres a.genre").map { it.text() }

        val watchedList = getWatchedList(serieId) ?: return@withContext null

        val episodeList = page.select("div.seasons div.season").mapTo(mutableListOf()) { season ->
            val episodes = season.select("div.episode").mapTo(mutableListOf()) { episode ->
                val link = episode.selectFirst("a.episode-link")!!
                val episodeId = episode.attr("data-id")
                val released = episode.hasClass("released")
                ChildEpisodeItem(
                    link.text(),
                    episode.select("span.episode-mark").text(),
                    episodeId,
                    link.absUrl("href"),
                    episode.select("span.episode-comments").text(),
                    released && episodeId in watchedList,
                    released
                )
            }
            val releasedEpisodes = episodes.filter { it.released }
            ParentSeasonItem(
                season.select("div.season-title").text(),
                season.select("div.season-mark").text(),
                season.attr("data-id"),
                releasedEpisodes.isNotEmpty() && releasedEpisodes.all { it.watched },
                releasedEpisodes.isNotEmpty(),
                episodes
            )
        }

        item.name = name
        item.nameEng = nameEng
        item.posterURL = posterURL
        item.rating = rating
        item.serieId = serieId
        item.favorited = favorited
        item.serieStatus = serieStatus
        item.serieInfo = serieInfo
        item.serieDescription = serieDescription
        item.imageTrailerURL = imageTrailerURL
        item.trailerURL = trailerURL
        item.genresList = genresList
        item.episodeList = episodeList

        return@withContext item
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
