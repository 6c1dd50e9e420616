/*
 * Searches the VideoCDN series API by title and plays the player page of the first match in the
 * activity's WebView. The nested task builds the player URL in doInBackground, off the main
 * thread, and passes it, or null, to onPostExecute on the main thread. There the WebView is set up
 * before the URL loads, and each finished page hands its HTML to the HtmlHandler interface. In
 * either outcome the progress bar in rootview ends up invisible.
 */
package dev.fenvanix.client.api

import android.os.AsyncTask
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import dev.fenvanix.client.R
import dev.fenvanix.client.singletons.SessionManager
import dev.fenvanix.client.utils.JavaScriptInterface

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

class VideoCDNAPI {

    companion object {
        private const val TOKEN = "YOUR_VIDEOCDN_API_TOKEN"
        /**
         * Ends with "query=" so the URL-encoded search text is appended in doInBackground; a null
         * query is sent as the text "null".
         */
        private var searchURL: String = "https://videocdn.tv/api/tv-series" +
                "?api_token=$TOKEN&field=title&translation=10&query="
    }
    /**
     * ctx must host R.id.web_view and rootview must hold R.id.progress_bar_episode_info, because
     * both outcomes in onPostExecute look these views up.
     */
    class RequestVideoCDN(
        private val ctx: AppCompatActivity,
        private val query: String?,
        private val rootview: View
    ):AsyncTask<String, Void, String>() {

        /**
         * The execute arguments are ignored, and the search text comes only from query.
         */
        override fun doInBackground(vararg params: String?): String? {
            var str_url: String? = null
            // Only the first search result is used. A failed request, an empty data array or a
            // missing iframe_src leaves null, which onPostExecute treats as not available.
            // The same translation=10 filter as the search is added to the player URL.
            try {
                val str_json = Jsoup.connect(searchURL + URLEncoder.encode("$query", "UTF-8"))
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
                    .method(Connection.Method.GET)
                    .ignoreContentType(true)
                    .execute().body()
                str_url = "https:" + JSONObject(str_json)
                    .getJSONArray("data")
                    .getJSONObject(0)
                    .getString("iframe_src") +
                        "?translation=10"
            } catch (err: JSONException) { /*Not found*/ } catch (err: IOException) { /*Request failed*/ }

            return str_url
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result != null) {
                ctx.findViewById<WebView>(R.id.web_view).webViewClient = WebViewClient()
                // JavaScript must be on, or the javascript: URL injected in onPageFinished cannot
                // call the interface.
                ctx.findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
                ctx.findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true
                // The name HtmlHandler must match window.HtmlHandler in the injected script.
                ctx.findViewById<WebView>(R.id.web_view)
                    .addJavascriptInterface(JavaScriptInterface(), "HtmlHandler")
                // This client replaces the plain one set above, and it is in place before loadUrl
                // so that the player page triggers onPageFinished.
                ctx.findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        // Wraps the inner markup of the html element in html tags and passes the
                        // string to handleVideoCDN.
                        ctx.findViewById<WebView>(R.id.web_view).loadUrl(
                            "javascript:" +
                                    "window.HtmlHandler.handleVideoCDN" +
                                    "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');"
                        )
                        // The progress bar stays visible until the page has finished loading.
                        rootview.findViewById<ProgressBar>(R.id.progress_bar_episode_info)
                            .visibility = ProgressBar.INVISIBLE
                    }
                }
                ctx.findViewById<WebView>(R.id.web_view).settings.userAgentString =
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36"
                ctx.findViewById<WebView>(R.id.web_view).loadUrl(result)
            } else {
                // The toast says the title is not yet available for online viewing.
                SessionManager.appInstance.makeToast("Пока недоступно для просмотра онлайн")
                rootview.findViewById<ProgressBar>(R.id.progress_bar_episode_info)
                    .visibility = ProgressBar.INVISIBLE
            }
        }

    }
}
