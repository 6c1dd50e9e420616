/*
 * Shows SerieInfoFragment on HomeActivity for series loaded from the site fake through
 * FenvaNixAPI, and checks both what the sheet displays and what its buttons cause. openSerie
 * writes the loaded item into MainViewModel's `serieItem` before showing the sheet, so the data is
 * there when the view is built. Season and episode rows are read from nested RecyclerViews.
 * Watched and followed state is checked on the site fake, and the trailer and episode screens are
 * checked through started intents and fragment tags.
 */
package dev.fenvanix.client

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.EpisodeInfoFragment
import dev.fenvanix.client.fragments.SerieInfoFragment
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SerieInfoTest : AppTest() {

    /**
     * The first access starts HomeActivity and waits for the stored nickname; later accesses in
     * the same test reuse that activity.
     */
    private val home by lazy {
        startHome().also { waitFor("the nickname") { PreferenceHelper.getNickname() == "Тестер" } }
    }

    /** Puts the series into MainViewModel and shows its sheet, as AllSeriesAdapter does. */
    private fun openSerie(path: String): View {
        // `runBlocking` fetches on the test thread, so the value is set before the sheet exists.
        // For example, "101-Northern_Lights" becomes `<baseUrl>/serial-101-Northern_Lights/`.
        ViewModelProvider(home)[MainViewModel::class.java].serieItem.value =
            runBlocking { FenvaNixAPI().getSerieInfo(SerieItem(serieURL = "${site.baseUrl}/serial-$path/")) }
        val sheet = SerieInfoFragment()
        // Idling runs the show transaction, so `requireView` has a view to return.
        sheet.show(home.supportFragmentManager, "SerieInfoFragment")
        idle()
        return sheet.requireView()
    }

    /**
     * Gives the drawable resource id that the status background was inflated from, using
     * Robolectric's `createdFromResId`.
     */
    private fun View.badge() = shadowOf(v(R.id.status_serie_info).background).createdFromResId

    @Test
    fun seriesScreenShowsTheSeriesAndItsActionsReachTheSite() {
        val sheet = openSerie("101-Northern_Lights")
        assertEquals("Северное сияние", sheet.text(R.id.name_serie_info))
        assertEquals("Northern Lights", sheet.text(R.id.name_eng_serie_info))
        assertEquals("8.4", sheet.text(R.id.rating_serie_info))
        assertEquals(R.drawable.shape_serie_status_red, sheet.badge())
        sheet.v(R.id.desc_btn_serie_info).performClick()
        assertEquals(View.VISIBLE, sheet.v(R.id.desc_serie_info).visibility)
        assertEquals(View.GONE, sheet.v(R.id.desc_mini_serie_info).visibility)
        assertEquals(2, sheet.rows(R.id.rv_genres_serie_info).adapter!!.itemCount)

        val seasons = sheet.rows(R.id.rv_parent_season_list)
        // In series 101 the first season is already fully watched and the second is not.
        assertEquals(View.VISIBLE, seasons.getChildAt(0).v(R.id.watched_status_parent_season).visibility)
        val season2 = seasons.getChildAt(1)
        assertEquals(View.INVISIBLE, season2.v(R.id.watched_status_parent_season).visibility)
        // Clicking the row expands the season; idling lets its episode list lay out.
        season2.performClick()
        idle()
        val episodes = season2.rows(R.id.rv_child_episode_list)
        assertEquals(6, episodes.adapter!!.itemCount)
        assertEquals(View.VISIBLE, episodes.getChildAt(0).v(R.id.watched_status_child_episode).visibility)
        assertEquals(View.INVISIBLE, episodes.getChildAt(1).v(R.id.watched_status_child_episode).visibility)
        season2.v(R.id.add_watched_btn_parent_season).performClick()
        // The season button marks all six episodes on the site. Their ids come from "10120$it" for
        // 1..6, which gives "101201" through "101206".
        waitFor("season 2 marked on the site") { (1..6).all { site.isWatched("tester", "10120$it") } }
        // The second episode row now shows its watched mark without being rebuilt.
        assertEquals(View.VISIBLE, episodes.getChildAt(1).v(R.id.watched_status_child_episode).visibility)

        sheet.v(R.id.favorited_btn_serie_info).performClick()
        // Series 101 starts out followed, so the favourite button unfollows it.
        waitFor("the series unfollowed") { !site.isFollowed("tester", "101") }
        sheet.v(R.id.play_trailer_btn_serie_info).performClick()
        val trailer = shadowOf(app).nextStartedActivity
        assertEquals("https://video.fenvanix.test/trailers/101.mp4" to "video/*", trailer.dataString to trailer.type)

        // Clicking the second episode row opens EpisodeInfoFragment, found by its tag.
        episodes.getChildAt(1).performClick()
        waitFor("the episode screen") { home.supportFragmentManager.findFragmentByTag("EpisodeInfoFragment") != null }
        val episode = home.supportFragmentManager.findFragmentByTag("EpisodeInfoFragment") as EpisodeInfoFragment
        assertEquals("Чужой берег", episode.requireView().text(R.id.title_episode_info))
    }

    @Test
    fun badgeTrailerAndEpisodeRowsFollowTheSeriesAndTheBalancer() {
        // The badge colour depends on the series: 102 shows blue and 103 shows green, while 101
        // above shows red.
        assertEquals(R.drawable.shape_serie_status_blue, openSerie("102-Quiet_Harbor").badge())
        val voyage = openSerie("103-The_Last_Voyage")
        assertEquals(R.drawable.shape_serie_status_green, voyage.badge())
        // Series 103 has no trailer, so its trailer button is hidden.
        assertEquals(View.INVISIBLE, voyage.v(R.id.play_trailer_btn_serie_info).visibility)
        val season = voyage.rows(R.id.rv_parent_season_list).getChildAt(0)
        season.performClick()
        idle()
        // The fifth episode (index 4) is unreleased: it shows the "soon" text and has no watch
        // button.
        val unreleased = season.rows(R.id.rv_child_episode_list).getChildAt(4)
        assertEquals(View.VISIBLE, unreleased.v(R.id.soon_text_child_episode).visibility)
        assertEquals(View.GONE, unreleased.v(R.id.watch_btn_child_episode).visibility)
        season.rows(R.id.rv_child_episode_list).getChildAt(0).v(R.id.watch_btn_child_episode).performClick()
        // The balancer offers nothing for this episode, so a toast appears and the sheet's spinner
        // is hidden again.
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Пока недоступно для просмотра онлайн" }
        assertEquals(View.INVISIBLE, voyage.v(R.id.progress_bar_serie_info).visibility)
        // Offline, the season's torrents button leaves no spinner behind either.
        online(false)
        season.v(R.id.download_btn_parent_season).performClick()
        // The spinner is checked right after the click, with no idling in between.
        assertEquals(View.INVISIBLE, voyage.v(R.id.progress_bar_serie_info).visibility)
    }
}
