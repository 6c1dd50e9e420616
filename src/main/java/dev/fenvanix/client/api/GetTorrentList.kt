package dev.fenvanix.client.api

import dev.fenvanix.client.items.TorrentItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

/**
 * id is an episode id or a season id; the site lists one torrent per quality, and the names carry
 * the quality ("1080p", "720p", "SD"). An id with no torrents gives an empty list.
 */
suspend fun getTorrentList(id: String): List<TorrentItem>? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies

        val result = Jsoup.connect(GlobalVariables.TORRENTS_URL + id)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .get()

        // absUrl resolves the site's relative links against the page address.
        return@withContext result.select("div.torrents div.torrent-row a.download-link").map {
            TorrentItem(it.text(), it.absUrl("href"))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
