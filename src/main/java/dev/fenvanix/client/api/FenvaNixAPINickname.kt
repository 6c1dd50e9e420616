/*
 * Fetches the page at MY_PROFILE_URL with the stored cookies and returns the nickname text, or
 * null if the request throws; a missing element gives an empty string, not null.
 */
package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import org.jsoup.Jsoup

fun getNickname(): String? {
    return try {
        val cookies = PreferenceHelper.cookies
        val myProfileDoc = Jsoup.parse(
            Jsoup.connect(GlobalVariables.MY_PROFILE_URL)
                .header("Referer", "https://www.fenvanix.uno")
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
                .cookies(cookies)
                .execute()
                .body()
        )
        myProfileDoc.select("div.user-block").select("div.nickname").text()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
