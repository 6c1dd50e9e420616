/*
 * Downloads the captcha image with the stored cookies and saves the cookies from that response
 * back into preferences. It then decodes the body bytes into a Bitmap.
 */
package dev.fenvanix.client.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import java.io.ByteArrayInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

suspend fun getCaptcha() : Bitmap? = withContext(Dispatchers.IO) {
    try {
        val cookies = PreferenceHelper.cookies

        // ignoreContentType lets Jsoup accept an image response instead of rejecting content that
        // is not HTML.
        val result =
            Jsoup.connect(GlobalVariables.CAPTCHA_URL)
                .header("Referer", "https://www.fenvanix.uno")
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
                .ignoreContentType(true)
                .cookies(cookies)
                .execute()

        // Replaces the stored cookies with this response's cookies before decoding. They stay
        // saved for later requests even if decoding fails.
        PreferenceHelper.cookies = result.cookies()

        // decodeStream returns null for bytes it cannot decode, and the caller gets the same null
        // as for an exception.
        return@withContext BitmapFactory.decodeStream(ByteArrayInputStream(result.bodyAsBytes()))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    null
}
