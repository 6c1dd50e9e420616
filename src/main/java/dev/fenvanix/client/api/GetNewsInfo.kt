package dev.fenvanix.client.api

import dev.fenvanix.client.items.ImageBlockItem
import dev.fenvanix.client.items.NewsInfoItem
import dev.fenvanix.client.items.NewsListItem
import dev.fenvanix.client.items.TextBlock
import dev.fenvanix.client.items.VideoBlockItem
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

/**
 * One TextBlock per block of the article: its paragraphs as plain text separated by blank lines,
 * its images (null when it has none) and its video (null when it has none). Image and cover srcs
 * have no scheme; the video URL is used as it is. A page without the article body returns null.
 */
suspend fun getNewsInfo(listItem: NewsListItem): NewsInfoItem? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies

        val result = Jsoup.connect(listItem.newsURL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .get()

        val body = result.selectFirst("div.news-article div.news-body")!!
        val blocks = body.select("div.news-block").mapTo(mutableListOf()) { block ->
            val paragraphs = block.select("div.block-text p")
            val text = if (paragraphs.isEmpty()) block.select("div.block-text").text()
            else paragraphs.joinToString("\n\n") { it.text() }
            val images = block.select("div.block-images figure").mapTo(mutableListOf()) {
                ImageBlockItem("https:" + it.select("img").attr("src"), it.select("figcaption").text())
            }
            val video = block.selectFirst("div.block-video")?.let {
                VideoBlockItem(
                    it.attr("data-video"),
                    "https:" + it.attr("data-cover"),
                    it.select("span.video-caption").text()
                )
            }
            TextBlock(images.ifEmpty { null }, video, text)
        }

        return@withContext NewsInfoItem(listItem, blocks)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
