/*
 * Exercises the episode sheet over a signed-in home activity: its labels, the watched and rating
 * actions, the download and series buttons, and online playback through the balancer. Each test
 * builds an EpisodeItem, fetches its info with FenvaNixAPI and stores it in MainViewModel before
 * showing the sheet. Effects on the server are read back from site with waitFor.
 */
package dev.fenvanix.client

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.slider.Slider

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.EpisodeInfoFragment
import dev.fenvanix.client.fragments.SerieInfoFragment
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.utils.JavaScriptInterface

import java.net.URL

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class EpisodeInfoTest : AppTest() {

    /**
     * Lazy, so it starts once per test on first use, and the nickname wait means sign-in's
     * follow-up fetch has landed.
     */
    private val home by lazy {
        startHome().also { waitFor("the nickname") { PreferenceHelper.getNickname() == "Тестер" } }
    }

    /** Puts the episode into MainViewModel and shows its sheet, as NewSeriesAdapter does. */
    private fun openEpisode(serie: String, season: Int, episode: Int): View {
        // For example, "101-Northern_Lights", 1, 1 gives the name "Northern Lights", the id "101"
        // + "1" + "01" = "101101", and the URL .../serial-101-Northern_Lights/season-1/episode-1/;
        // an episode of 4 is padded to "04".
        val item = EpisodeItem(
            nameEng = serie.drop(4).replace('_', ' '), episode = "$season сезон $episode серия",
            episodeId = serie.take(3) + season + "%02d".format(episode),
            episodeURL = "${site.baseUrl}/serial-$serie/season-$season/episode-$episode/"
        )
        ViewModelProvider(home)[MainViewModel::class.java].episodeItem =
            runBlocking { FenvaNixAPI().getEpisodeInfo(item) }
        val sheet = EpisodeInfoFragment()
        sheet.show(home.supportFragmentManager, "EpisodeInfoFragment")
        idle()
        return sheet.requireView()
    }


    @Test
    fun episodeScreenShowsTheEpisodeAndSendsWatchedAndRating() {
        val sheet = openEpisode("101-Northern_Lights", 1, 1)
        assertEquals("Полярная ночь", sheet.text(R.id.title_episode_info))
        assertEquals("8.6", sheet.text(R.id.rating_episode_info))
        assertEquals("9", sheet.text(R.id.my_rating_episode_info))
        // There is no comments button for this episode.
        assertEquals(View.GONE, sheet.v(R.id.toComments_btn_episode_info).visibility)

        // The episode starts out watched, so this click unmarks it on the site.
        sheet.v(R.id.add_watched_btn_episode_info).performClick()
        waitFor("the episode unmarked") { !site.isWatched("tester", "101101") }

        val slider = sheet.findViewById<Slider>(R.id.slider_rating_episode_info)
        assertEquals(9f, slider.value)
        // Setting value fires no touch listeners, so the listeners that send the rating are read
        // by reflection from the private touchListeners field on the slider's superclass and told
        // that touch has stopped.
        slider.value = 7f
        @Suppress("UNCHECKED_CAST")
        (slider.javaClass.superclass.getDeclaredField("touchListeners").apply { isAccessible = true }
            .get(slider) as List<Slider.OnSliderTouchListener>).forEach { it.onStopTrackingTouch(slider) }
        // The site must hold 7 before the label is checked, and the label then follows it.
        waitFor("the rating sent") { site.ratingOf("tester", "101101") == 7 }
        assertEquals("7", sheet.text(R.id.my_rating_episode_info))

        sheet.v(R.id.download_btn_episode_info).performClick()
        // The download button brings up an AlertDialog once its answer arrives.
        waitFor("the quality list") { ShadowDialog.getLatestDialog() is AlertDialog }

        sheet.v(R.id.toSerie_btn_episode_info).performClick()
        waitFor("the series screen") { home.supportFragmentManager.findFragmentByTag("SerieInfoFragment") != null }
        val serie = home.supportFragmentManager.findFragmentByTag("SerieInfoFragment") as SerieInfoFragment
        assertEquals("Северное сияние", serie.requireView().text(R.id.name_serie_info))
    }

    @Test
    fun watchOnlineLoadsThePlayerPageAndPlaysItsFullHdStream() {
        openEpisode("101-Northern_Lights", 1, 1).v(R.id.watch_btn_episode_info).performClick()
        val web = shadowOf(home.findViewById<WebView>(R.id.web_view))
        waitFor("the player page") { web.lastLoadedUrl != null }
        // The WebView loads the balancer's player page, not a page on the site.
        assertTrue(web.lastLoadedUrl.startsWith(balancer.baseUrl + "/player/"))

        // The player page is fetched here and handed to JavaScriptInterface, which must start an
        // ACTION_VIEW for the 1080 stream of s1e1.
        JavaScriptInterface().handleHDVB(URL(web.lastLoadedUrl).readText())
        val video = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertTrue(video.dataString, video.dataString!!.endsWith("-s1e1/1080/index.m3u8"))
    }

    @Test
    fun anEpisodeTheBalancerLacksIsNotPlayable() {
        // Episode 4 of series 102 is not on the balancer, so watching shows a toast and the
        // WebView loads nothing.
        openEpisode("102-Quiet_Harbor", 1, 4).v(R.id.watch_btn_episode_info).performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Пока недоступно для просмотра онлайн" }
        assertEquals(null, shadowOf(home.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
