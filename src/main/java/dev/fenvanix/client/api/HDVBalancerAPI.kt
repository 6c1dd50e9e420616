package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * The video balancer's search API at GlobalVariables.HDVB_API_URL.
 */
class HDVBalancerAPI {

    /**
     * Asks for the episode of the series with the original title nameEng; episode has the site's
     * form "N сезон M серия", from which the season and episode numbers are taken. Returns the
     * player page URL (a scheme-less one gets the API URL's scheme). For a series or episode the
     * balancer does not know it answers a JSON carrying "jsonError", and that answer is returned
     * as it is. Null when the episode string is not of that form or the request fails.
     */
    suspend fun getSerie(nameEng: String, episode: String): String? = withContext(Dispatchers.IO) {
        try {
            val numbers = Regex("""(\d+)\s*сезон\s*(\d+)\s*серия""").find(episode)!!.groupValues

            val result = Jsoup.connect(GlobalVariables.HDVB_API_URL)
                .header("Referer", "https://www.fenvanix.uno")
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
                .data("title", nameEng)
                .data("season", numbers[1])
                .data("episode", numbers[2])
                .ignoreContentType(true)
                .execute()
                .body()

            if (result.contains("jsonError")) return@withContext result

            val playerURL = JSONObject(result).getString("iframe_url")
            return@withContext if (playerURL.startsWith("//"))
                URL(GlobalVariables.HDVB_API_URL).protocol + ":" + playerURL
            else playerURL
        } catch (e: Exception) {
            e.printStackTrace()
        }
        null
    }
}
