/*
 * Walks the phone home screen's list tabs against SiteStub: new episodes, schedule, all series,
 * favourites, search and news. Each test calls open first, then waits with list and row until rows
 * are bound, and checks either what the server stored or the fragment that a tap opened.
 * pullAndScroll fires a refresh and scrolls while it is pending, and the waits that follow require
 * the list to come back to its expected rows.
 */
package dev.fenvanix.client

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.sun.net.httpserver.HttpServer
import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.adapters.AllSeriesAdapter
import dev.fenvanix.client.adapters.NewSeriesAdapter
import dev.fenvanix.client.adapters.SearchAdapter
import dev.fenvanix.client.models.FavoritesViewModel
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.models.NewsListViewModel
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.stubs.SiteStub
import dev.fenvanix.stubs.StubData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch

/** The phone UI's list tabs, opened from the bottom navigation as the user does. */
class ListTabsTest : AppTest() {

    /**
     * This is set only by open, so each test calls open before list, row, shown or pullAndScroll.
     */
    private lateinit var home: HomeActivity

    private fun open(tab: Int) {
        // startHome signs in and builds the activity, and setting selectedItemId goes through the
        // navigation's listener as a tap would.
        home = startHome()
        // Home opens on the new episodes; picking that tab again would start a second load.
        if (tab != R.id.nav_item_new_series) home.findViewById<BottomNavigationView>(R.id.nav_view_home).selectedItemId = tab
    }

    /** The list with that id once it shows at least n rows. */
    private fun list(id: Int, n: Int = 1): RecyclerView {
        // The safe calls count a missing view or adapter as 0 rows, so the wait also covers a tab
        // that is not inflated yet; the view is looked up again once it is there.
        waitFor("list") { (home.findViewById<RecyclerView>(id)?.adapter?.itemCount ?: 0) >= n }
        return home.findViewById(id)
    }

    private fun RecyclerView.row(i: Int = 0): View {
        // Binding a far row can depend on pages still loading, so the test waits rather than
        // idling once.
        scrollToPosition(i)
        waitFor("row $i") { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    /** Text of a view in the fragment shown under that tag, or null. */
    private fun shown(tag: String, id: Int) =
        home.supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById<TextView>(id)?.text?.toString()

    /**
     * This only works for lists backed by AllSeriesAdapter, which here are all series and
     * favourites.
     */
    private fun names(rv: RecyclerView) = (rv.adapter as AllSeriesAdapter).items.map { it.name }

    /** Pulls the list under that swipe layout to refresh, then scrolls it before the reload answers. */
    private fun pullAndScroll(swipe: Int, rv: RecyclerView) {
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(home.findViewById(swipe)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Scrolling up and then down by 5000px reaches the list's end while the reload is pending,
        // so a next-page request can overlap it.
        rv.scrollBy(0, -5000)
        rv.scrollBy(0, 5000)
    }

    @Test
    fun newEpisodesTab() {
        open(R.id.nav_item_new_series)
        // Binding row 14 of the first 15 makes the list load more; once 16 rows show, the adapter
        // holds 24 items.
        list(R.id.rv_new_series, 15).row(14)
        val rv = list(R.id.rv_new_series, 16)
        assertEquals(24, (rv.adapter as NewSeriesAdapter).items.size)
        pullAndScroll(R.id.swipe_refresh_new_series, rv)
        // After the racing pull and scroll, the list must show at least 15 rows again.
        list(R.id.rv_new_series, 15)
        // The first row's watched button marks episode 103104 on the site; a click on that row
        // opens the episode "Точка невозврата", and a long click opens a menu whose series button
        // opens "Последний рейс".
        rv.row().tap(R.id.add_watched_btn_new_series)
        waitFor("the watched mark") { site.isWatched("tester", "103104") }
        rv.row().performClick()
        waitFor("the episode") { shown("EpisodeInfoFragment", R.id.title_episode_info) == "Точка невозврата" }
        rv.row().performLongClick()
        idle()
        home.supportFragmentManager.findFragmentByTag("MenuNewSeriesDialog")!!.requireView().tap(R.id.toSerie_btn_new_series)
        waitFor("the series") { shown("SerieInfoFragment", R.id.name_serie_info) == "Последний рейс" }
    }

    @Test
    fun scheduleTab() {
        open(R.id.nav_item_new_series)
        // The pager appears after the new episodes tab loads, and page 1 of it is the schedule.
        waitFor("the pager") { home.findViewById<ViewPager2>(R.id.view_pager_series) != null }
        home.findViewById<ViewPager2>(R.id.view_pager_series).currentItem = 1
        val rv = list(R.id.rv_schedule)
        assertEquals(4, rv.adapter!!.itemCount)
        pullAndScroll(R.id.swipe_refresh_schedule, rv)
        list(R.id.rv_schedule)
        // Row 2's button follows series 104 on the site, and row 0 opens the episode "Тишина".
        rv.row(2).tap(R.id.favorited_btn_schedule)
        waitFor("the follow") { site.isFollowed("tester", "104") }
        rv.row().performClick()
        waitFor("the episode") { shown("EpisodeInfoFragment", R.id.title_episode_info) == "Тишина" }
    }

    @Test
    fun allSeriesTab() {
        open(R.id.nav_item_series)
        val rv = list(R.id.rv_all_series)
        // The catalogue shows four titles in this order, and the sort button stays hidden without
        // the key app (sortDialogStoresTheDefaultAndReloads installs it).
        assertEquals(listOf("Последний рейс", "Город теней", "Тихая гавань", "Северное сияние"), names(rv))
        assertEquals(View.GONE, home.findViewById<View>(R.id.sort_btn_all_series).visibility)
        // Row 1's star follows series 104, and row 3 opens "Северное сияние".
        rv.row(1).tap(R.id.star_btn)
        waitFor("the follow") { site.isFollowed("tester", "104") }
        rv.row(3).performClick()
        waitFor("the series") { shown("SerieInfoFragment", R.id.name_serie_info) == "Северное сияние" }
    }

    @Test
    fun shortLastCataloguePageAddsNoRepeats() {
        // A catalogue of 12: a page of 10, then a short one of 2.
        val data = JSONObject(StubData.defaultFile().readText())
        val series = data.getJSONArray("series")
        // Each copy of the first series gets an id from 201 to 208, its own title and no seasons,
        // so 4 entries plus 8 copies make 12.
        for (i in 1..8) series.put(JSONObject(series.getJSONObject(0).toString())
            .put("id", "${200 + i}").put("title", "Сериал $i").put("seasons", JSONArray()))
        // deleteOnExit removes the file when the JVM exits.
        val file = File.createTempFile("catalogue", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        // The @Before server is stopped and site is replaced, so stopStandIns stops the new one;
        // setDomain then points the app at it.
        site.stop()
        site = SiteStub(file)
        PreferenceHelper.setDomain(site.start())
        open(R.id.nav_item_series)
        val rv = list(R.id.rv_all_series, 10)
        // Binding row 9 of the first 10 asks for the next page, and pageAllSeries reaching 20
        // marks its answer as arrived.
        rv.row(9)
        val model = ViewModelProvider(home)[MainViewModel::class.java]
        waitFor("the short last page") { model.pageAllSeries == 20 }
        // Scrolling to the last row invites one more request, and the asserts then require 12
        // names, all distinct.
        rv.row(rv.adapter!!.itemCount - 1)
        idle()
        assertEquals(12, names(rv).size)
        assertEquals(12, names(rv).toSet().size)
    }

    @Test
    fun sortDialogStoresTheDefaultAndReloads() {
        installKeyApp()
        open(R.id.nav_item_series)
        val rv = list(R.id.rv_all_series)
        // The list asks for the next page as soon as it shows; a reload started before that answer
        // is back races with it, so wait for it.
        val model = ViewModelProvider(home)[MainViewModel::class.java]
        waitFor("the next page's answer") { model.pageAllSeries == 20 }
        home.findViewById<View>(R.id.sort_btn_all_series).performClick()
        idle()
        val sort = home.supportFragmentManager.findFragmentByTag("SortDialog")!!.requireView()
        sort.tap(R.id.new_category_chip)
        sort.findViewById<SwitchMaterial>(R.id.switch_default_sort).isChecked = true
        sort.tap(R.id.ok_btn_sort)
        // The pair is checked right after OK, so it must already be stored; the reload then shows
        // category 1's two titles.
        assertEquals(3 to 1, PreferenceHelper.sortPref)
        waitFor("category 1") { names(rv) == listOf("Последний рейс", "Город теней") }
    }

    @Test
    fun searchFindsOpensAndTakesVoice() {
        open(R.id.nav_item_series)
        idle()
        home.findViewById<View>(R.id.search_btn_all_series).performClick()
        idle()
        val field = home.findViewById<EditText>(R.id.search_editText_search)
        val note = home.findViewById<TextView>(R.id.placeholder_text_search)
        field.setText("zzz")
        waitFor("no result") { note.text == "Ничего не найдено!" }
        field.setText("")
        // The placeholder is checked without a wait, so clearing the field must reset it at once.
        assertEquals("Что найти?", note.text)

        // The answer to an earlier edit comes late, over a slow line, after that to the later one.
        val arrived = CountDownLatch(1)
        val held = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // Port 0 picks a free port. The handler signals arrival, blocks until held is released,
        // then passes the method, headers and body on to the SiteStub server and returns its body
        // with status 200.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                arrived.countDown()
                held.await()
                val url = URL(site.baseUrl + ex.requestURI).openConnection() as HttpURLConnection
                url.requestMethod = ex.requestMethod
                url.doOutput = true
                // Host is skipped so the connection sets its own for the new target.
                for ((name, values) in ex.requestHeaders) if (name != "Host") values.forEach { url.addRequestProperty(name, it) }
                url.outputStream.use { ex.requestBody.copyTo(it) }
                val body = url.inputStream.readBytes()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
                answered.countDown()
            }
            start()
        }
        // Only the request for "с" goes to the slow server; the domain is switched back before
        // "сияние", so the later request is answered first.
        PreferenceHelper.setDomain("http://127.0.0.1:${slow.address.port}")
        field.setText("с")
        waitFor("the earlier request") { arrived.count == 0L }
        PreferenceHelper.setDomain(site.baseUrl)
        field.setText("сияние")
        val found = home.findViewById<RecyclerView>(R.id.rv_search)
        fun results() = (found.adapter as SearchAdapter).items.map { it.name }
        waitFor("the later answer") { results() == listOf("Северное сияние") }
        // The earlier request is released, and after its answer, 200ms and an idle, the results
        // must still show only the later answer.
        held.countDown()
        waitFor("the earlier answer") { answered.count == 0L }
        Thread.sleep(200)
        idle()
        // stop(0) closes the server without waiting for open exchanges.
        slow.stop(0)
        assertEquals(listOf("Северное сияние"), results())
        home.findViewById<View>(R.id.voice_search_btn_search).performClick()
        val said = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("северное"))
        // The voice button starts an activity for result, and answering it with RESULT_OK and the
        // phrase in EXTRA_RESULTS must put that phrase in the field.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, said)
        assertEquals("северное", field.text.toString())
        list(R.id.rv_search).row().performClick()
        waitFor("the series") { shown("SerieInfoFragment", R.id.name_serie_info) == "Северное сияние" }
    }

    @Test
    fun favouritesTabRefreshes() {
        open(R.id.nav_item_favorites)
        val rv = list(R.id.rv_favorites)
        // Two series start out followed, 103 and 101, shown in this order.
        assertEquals(listOf("Последний рейс", "Северное сияние"), names(rv))
        val model = ViewModelProvider(home)[FavoritesViewModel::class.java]
        // The test waits for the page answer before tapping, so the later reload does not race it.
        waitFor("the next page's answer") { model.page == 20 }
        rv.row().tap(R.id.star_btn)
        waitFor("the unfollow") { !site.isFollowed("tester", "103") }
        pullAndScroll(R.id.swipe_refresh_favorites, rv)
        waitFor("the reload") { names(rv) == listOf("Северное сияние") }
        waitFor("the next page's answer") { model.page == 20 }
        // With nothing followed the reload answers an empty list, and the spinners stop.
        rv.row().tap(R.id.star_btn)
        waitFor("the last unfollow") { !site.isFollowed("tester", "101") }
        pullAndScroll(R.id.swipe_refresh_favorites, rv)
        // With nothing followed, the empty answer leaves page at 10 rather than 20.
        waitFor("the empty answer") { model.page == 10 }
        // Both the activity's progress bar and the swipe spinner have stopped, and the adapter is
        // empty.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.progress_bar_home).visibility)
        assertEquals(false, home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_favorites).isRefreshing)
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun newsTabShowsTheArticleAndPlaysItsVideo() {
        installKeyApp()
        open(R.id.nav_item_news_list)
        val news = list(R.id.rv_news_list, 4)
        // With at least 4 news rows shown, page reaching 3 marks the next page's answer.
        waitFor("the next page's answer") { ViewModelProvider(home)[NewsListViewModel::class.java].page == 3 }
        pullAndScroll(R.id.swipe_refresh_news_list, news)
        list(R.id.rv_news_list, 4).row().performClick()
        // The article is laid out as 5 blocks in the container.
        waitFor("the blocks") { (home.findViewById<ViewGroup>(R.id.container_news_info)?.childCount ?: 0) == 5 }
        val article = home.supportFragmentManager.findFragmentByTag("NewsInfoFragment")!!
        waitFor("the article on screen") {
            // The test waits until the fragment is resumed and fully opaque, so any fade-in is
            // over before the tap.
            article.lifecycle.currentState == Lifecycle.State.RESUMED && article.requireView().alpha == 1f
        }
        home.findViewById<View>(R.id.container_news_info).tap(R.id.play_video_block)
        val video = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("video/*", video.type)
        assertEquals("https://video.fenvanix.test/news/4/teaser.mp4", video.dataString)
    }
}
