/*
 * WebView JavaScript callbacks that pull a video address out of HTML and pass it to
 * SessionManager.appInstance.intentVideo.
 */
package dev.fenvanix.client.utils

import android.webkit.JavascriptInterface

import dev.fenvanix.client.singletons.SessionManager

import org.json.JSONObject
import org.jsoup.Jsoup

class JavaScriptInterface {

    @JavascriptInterface
    fun handleHDVB(html: String) {
        try {
            var dataConfig = Jsoup.parse(html).select("div[data-config]").attr("data-config")
            val jdataConfig = JSONObject(dataConfig)
            val hls = "https:" + jdataConfig.getString("hls")
            val video = hls.replace("/index.m3u8", "/1080/index.m3u8")

            println(video)
            SessionManager.appInstance.intentVideo(video)
        }catch (ex: Exception){
            ex.printStackTrace()
            SessionManager.appInstance.makeToast("Пока недоступно для просмотра онлайн")
        }
    }

    @JavascriptInterface
    fun handleVideoCDN(html: String) {
        val srcurl = "http:" + Jsoup.parse(html).selectFirst("video")!!.attr("src")
        SessionManager.appInstance.intentVideo(srcurl)
    }
}
