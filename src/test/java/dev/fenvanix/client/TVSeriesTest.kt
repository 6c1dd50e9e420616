/*
 * Walks the TV flow on HomeTVActivity from the catalogue to a series, its seasons, its episodes,
 * one episode and that episode's player page, with TV mode turned on by preference instead of the
 * device's UI mode. Each step clicks a row or button and then waits for the next destination's
 * content. The local helpers look views up in the activity and bring RecyclerView rows into
 * existence.
 */
package dev.fenvanix.client

import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import dev.fenvanix.client.adapters.AllSeriesAdapter
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.singletons.PreferenceHelper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 21: all series -> series -> seasons -> episodes -> episode on the TV home (TV mode by the settings switch). */
class TVSeriesTest : AppTest() {

    /**
     * A RecyclerView binds only the rows on screen, so it scrolls first, idles for layout, and
     * then reads the holder's view; `!!` throws if the row is still unbound.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun seriesSeasonsEpisodesAndEpisodeWithSeasonWatchedAndWatchOnline() {
        PreferenceHelper.setTVMode(true)
        signIn()
        val home = Robolectric.buildActivity(HomeTVActivity::class.java).setup().get()
        // These helpers return null while a view is not in the current destination, which lets the
        // wait conditions use `?.`.
        fun <T : View> v(id: Int): T? = home.findViewById(id)
        fun rv(id: Int) = v<RecyclerView>(id)
        home.findViewById<NavigationView>(R.id.navigation_view_main_tv).menu.performIdentifierAction(R.id.allSeriesFragmentTV, 0)
        waitFor("the catalogue") { rv(R.id.rv_all_series_tv)?.adapter?.itemCount == 4 }
        val all = rv(R.id.rv_all_series_tv)!!
        // The position of series 101 is looked up in the adapter's items, so the catalogue's order
        // does not matter.
        all.row((all.adapter as AllSeriesAdapter).items.indexOfFirst { it.serieId == "101" }).performClick()
        waitFor("the series") { v<TextView>(R.id.name_serie_info_tv)?.text == "Северное сияние" }
        assertEquals(R.id.serieInfoFragmentTV, home.navController.currentDestination?.id)
        assertEquals("Northern Lights", v<TextView>(R.id.name_eng_serie_info_tv)!!.text)
        assertEquals("Завершен", v<TextView>(R.id.status_serie_info_tv)!!.text)

        v<View>(R.id.toSeasonList_btn_serie_info_tv)!!.performClick()
        waitFor("the seasons") { rv(R.id.rv_season_list_tv)?.adapter?.itemCount == 2 }
        val season = rv(R.id.rv_season_list_tv)!!.row(1)
        assertEquals("2 сезон", season.findViewById<TextView>(R.id.season_count_item_tv).text)
        val mark = season.findViewById<View>(R.id.watched_status_season_item_tv)
        assertEquals(View.INVISIBLE, mark.visibility)
        season.findViewById<View>(R.id.add_watched_btn_season_item_tv).performClick()
        // The mark appears at once on click, while the site's record of ids 101201 to 101206 is
        // waited for separately.
        assertEquals(View.VISIBLE, mark.visibility)
        waitFor("season 2 marked on the site") { (101201..101206).all { site.isWatched("tester", "$it") } }
        // Offline, the season's torrents button leaves no spinner behind.
        online(false)
        season.findViewById<View>(R.id.download_btn_season_item_tv).performClick()
        assertEquals(View.INVISIBLE, v<View>(R.id.progress_bar_serie_info)!!.visibility)
        // The connection is restored so the following steps can reach the site.
        online(true)

        season.findViewById<View>(R.id.card_season_item_tv).performClick()
        waitFor("the episodes") { rv(R.id.rv_episode_list_tv)?.adapter?.itemCount == 6 }
        val episode = rv(R.id.rv_episode_list_tv)!!.row(1)
        assertEquals("2 сезон 2 серия", episode.findViewById<TextView>(R.id.episode_count_child).text)
        // Episode 2 of season 2 shows as watched because the whole season was just marked.
        assertEquals(View.VISIBLE, episode.findViewById<View>(R.id.watched_status_child_episode).visibility)
        episode.performClick()
        waitFor("the episode") { v<TextView>(R.id.title_episode_info_tv)?.text == "Чужой берег" }
        assertEquals(R.id.episodeInfoFragmentTV, home.navController.currentDestination?.id)

        v<View>(R.id.watch_btn_episode_info_tv)!!.performClick()
        // The watch button loads a player page of the balancer into the WebView; only the
        // `/player/` prefix is checked, so the key and numbers in the URL are not tied down.
        waitFor("the player page") {
            shadowOf(v<WebView>(R.id.web_view)).lastLoadedUrl?.startsWith("${balancer.baseUrl}/player/") == true
        }
    }
}
