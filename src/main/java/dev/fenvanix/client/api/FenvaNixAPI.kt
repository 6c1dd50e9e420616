package dev.fenvanix.client.api

import android.graphics.Bitmap

import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.items.CommentItem
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.items.NewsInfoItem
import dev.fenvanix.client.items.NewsListItem
import dev.fenvanix.client.items.ScheduleItem
import dev.fenvanix.client.items.SearchItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.items.TorrentItem
import dev.fenvanix.client.singletons.GlobalVariables

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The screens' way to the site: each member hands on to the top-level function of the same name
 * in this package (called by its full name, which the member's own name would otherwise shadow).
 * Every member is suspend and does its blocking work on Dispatchers.IO, so the screens may call it
 * from the main thread; results are those of the top-level functions, null meaning a failed
 * request.
 */
class FenvaNixAPI {

    /** Returns a true flag when the site answered with an error; see addFavorited. */
    suspend fun addFavorited(id: String): Boolean? =
        dev.fenvanix.client.api.addFavorited(id)

    /** episode false marks the season with the id instead of the episode. */
    suspend fun addWatched(id: String, watched: Boolean, episode: Boolean = true): Boolean? =
        dev.fenvanix.client.api.addWatched(episode, id, watched)

    /** Returns one of the AUTH_ codes (see Auth.kt), or null when the request fails. */
    suspend fun auth(
        login: String,
        password: String,
        captchaShown: String = "0",
        captcha: String = ""
    ): Int? = dev.fenvanix.client.api.auth(login, password, captchaShown, captcha)

    suspend fun deleteComment(threadId: String): String? =
        dev.fenvanix.client.api.deleteComment(threadId)

    suspend fun getAllSeriesList(page: Int, sortId: Int, categoryId: Int): List<AllSeriesItem>? =
        dev.fenvanix.client.api.getAllSeriesList(page, sortId, categoryId)

    suspend fun getCaptcha(): Bitmap? = dev.fenvanix.client.api.getCaptcha()

    suspend fun getCommentsList(url: String, page: Int, id: String, type: String): List<CommentItem>? =
        dev.fenvanix.client.api.getCommentsList(url, page, id, type)

    suspend fun getEpisodeInfo(item: EpisodeItem): EpisodeItem? =
        dev.fenvanix.client.api.getEpisodeInfo(item)

    suspend fun getNewSeriesList(page: Int, favorites: Boolean = false): MutableList<NewSeriesItem>? =
        withContext(Dispatchers.IO) {
            dev.fenvanix.client.api.getNewSeriesList(favorites, page)?.toMutableList()
        }

    suspend fun getNewsInfo(listItem: NewsListItem): NewsInfoItem? =
        dev.fenvanix.client.api.getNewsInfo(listItem)

    suspend fun getNewsList(page: Int, categoryId: Int): List<NewsListItem>? =
        withContext(Dispatchers.IO) { dev.fenvanix.client.api.getNewsList(page, categoryId) }

    suspend fun getNickname(): String? =
        withContext(Dispatchers.IO) { dev.fenvanix.client.api.getNickname() }

    suspend fun getScheduleList(): MutableList<ScheduleItem>? =
        dev.fenvanix.client.api.getScheduleList()

    suspend fun getSearchList(query: String): List<SearchItem>? =
        withContext(Dispatchers.IO) { dev.fenvanix.client.api.getSearchList(query) }

    suspend fun getSerieInfo(item: SerieItem): SerieItem? =
        dev.fenvanix.client.api.getSerieInfo(item)

    /** Stores the session key the site's pages carry; see getSession. */
    suspend fun getSession(): Boolean? = dev.fenvanix.client.api.getSession()

    suspend fun getTorrentList(id: String): List<TorrentItem>? =
        dev.fenvanix.client.api.getTorrentList(id)

    suspend fun sendComment(text: String, id: String): String? =
        withContext(Dispatchers.IO) { dev.fenvanix.client.api.sendComment(id, text) }

    /** rating is "value,ratingId", the rating id being EpisodeItem.ratingId. */
    suspend fun setRating(rating: String): Boolean? =
        withContext(Dispatchers.IO) { dev.fenvanix.client.api.setRating(rating) }

    suspend fun testConnection(url: String = GlobalVariables.MAIN_URL): Boolean =
        withContext(Dispatchers.IO) { dev.fenvanix.client.api.testConnection(url) }
}
