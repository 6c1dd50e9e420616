/*
 * Scrapes one page of news for a given category into NewsListItem objects, using the same
 * cookie-bearing Jsoup request as the other scrapers. Each anchor with the classes row and
 * no-decoration is one entry. Any failure yields null rather than a partial list.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.items.NewsListItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import org.jsoup.Jsoup

fun getNewsList(page: Int, categoryId: Int): List<NewsListItem>? {
    return try {
        val infoList = mutableListOf<NewsListItem>()
        val cookies = PreferenceHelper.cookies
        val newsDoc = Jsoup.connect(
            GlobalVariables.NEWS_LIST_URL + "page_" + page + "/type_" + categoryId + "/"
        )
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .execute()
            .parse()
        val news = newsDoc.select("a.row.no-decoration")

        for (row in news) {
            val newsName = row.select("div.news-title").text()
            val newsInfo = row.select("div.news-text").text()
            val newsComments = row.select("div.comment-blue-box").text()
            val newsDate = row.select("div.news-date").text()
            val newsCategory = row.select("div.overlay").text()
            val newsThumb = "https:" + row.select("img.thumb").attr("src")
            val newsLink = GlobalVariables.MAIN_URL + row.attr("href")
            // The id is whatever follows the first "id" in the href; if the href has no "id",
            // substringAfter returns the whole href.
            val newsLinkId = row.attr("href").substringAfter("id")
            infoList.add(
                NewsListItem(
                    newsName,
                    newsDate,
                    newsInfo,
                    newsComments,
                    newsCategory,
                    newsThumb,
                    newsLink,
                    newsLinkId
                )
            )
        }
        infoList
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
