package dev.fenvanix.client.api

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

/** Signed in: the cookies and the session key are stored. */
const val AUTH_SUCCESS = 0

/** Unknown login or wrong password. From then on the site asks this login for a captcha. */
const val AUTH_WRONG_CREDENTIALS = 1

/** The site wants the captcha code: show the captcha and call auth again with captchaShown "1". */
const val AUTH_CAPTCHA_REQUIRED = 2

/** The code is not the one drawn on the last captcha picture; that picture is used up. */
const val AUTH_WRONG_CAPTCHA = 3

/**
 * Sends the stored cookies, since the captcha code is checked against the picture that getCaptcha
 * fetched with them. On success the site's new cookies are merged into the stored ones and the
 * session key from the answer is stored. Returns one of the AUTH_ codes, or null when the request
 * fails or the answer is not understood.
 */
suspend fun auth(
    login: String,
    password: String,
    captchaShown: String = "0",
    captcha: String = ""
): Int? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies

        val response = Jsoup.connect(GlobalVariables.BACKEND_URL)
            .header("Referer", "https://www.fenvanix.uno")
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .data("act", "users")
            .data("type", "login")
            .data("login", login)
            .data("password", password)
            .data("captcha_shown", captchaShown)
            .data("captcha", captcha)
            .cookies(cookies)
            .method(Connection.Method.POST)
            .execute()

        val answer = JSONObject(response.body())
        if (answer.optString("result") == "ok") {
            // getString throws on an answer without a key, so nothing is stored then.
            val session = answer.getString("session")
            PreferenceHelper.cookies = cookies + response.cookies()
            PreferenceHelper.session = session
            return@withContext AUTH_SUCCESS
        }
        return@withContext when (answer.optString("error")) {
            "wrong_credentials" -> AUTH_WRONG_CREDENTIALS
            "captcha_required" -> AUTH_CAPTCHA_REQUIRED
            "wrong_captcha" -> AUTH_WRONG_CAPTCHA
            else -> null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
