package dev.fenvanix.client.api

import dev.fenvanix.client.items.ScheduleItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

/**
 * The coming episodes, day by day in the site's order; each row takes the date of its day and
 * favorited from the signed-in user's follow mark. A row without links throws, so the call returns
 * null rather than a partial list.
 */
suspend fun getScheduleList(): MutableList<ScheduleItem>? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies
        val list: MutableList<ScheduleItem> = mutableListOf()

        val result = Jsoup.connect(GlobalVariables.SCHEDULE_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .cookies(cookies)
            .get()

        for (day in result.select("div.schedule div.schedule-day")) {
            val releaseDate = day.select("div.day-title").text()
            for (row in day.select("div.schedule-row")) {
                val episodeLink = row.selectFirst("a.episode-link")!!
                list.add(
                    ScheduleItem(
                        row.select("div.name-ru").text(),
                        episodeLink.text(),
                        releaseDate,
                        // The poster src has no scheme.
                        "https:" + row.select("img.poster").attr("src"),
                        row.attr("data-serial-id"),
                        episodeLink.absUrl("href"),
                        row.selectFirst("a.serie-link")!!.absUrl("href"),
                        row.select("div.follow-btn").hasClass("checked")
                    )
                )
            }
        }

        return@withContext list
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
