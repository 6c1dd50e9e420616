/*
 * Checks the torrent quality dialogs opened by SerieInfoFragment's season and episode download
 * buttons. openSeason1 loads series 101 into MainViewModel, shows the sheet and expands the first
 * season. `download` clicks a button and waits for a new AlertDialog, whose list items are then
 * read or clicked by their label. Without the key app an episode offers SD and 720p and its link
 * can be copied. With the key app a season also offers 1080p and can be opened in a torrent app,
 * or a toast appears when no app handles it.
 */
package dev.fenvanix.client

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.SerieInfoFragment
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TorrentDialogTest : AppTest() {

    /**
     * Set by openSeason1, so started intents can be read from that home.
     */
    private lateinit var home: HomeActivity

    /** Opens Northern Lights' season 1 in the series screen, as AllSeriesAdapter does; its row. */
    private fun openSeason1(): View {
        home = startHome()
        ViewModelProvider(home)[MainViewModel::class.java].serieItem.value = runBlocking {
            FenvaNixAPI().getSerieInfo(SerieItem(serieURL = "${site.baseUrl}/serial-101-Northern_Lights/"))
        }
        val sheet = SerieInfoFragment()
        sheet.show(home.supportFragmentManager, "SerieInfoFragment")
        idle()
        // This is the first season's row, clicked and idled so that its episode list exists.
        return sheet.requireView().findViewById<RecyclerView>(R.id.rv_parent_season_list).getChildAt(0)
            .apply { performClick(); idle() }
    }

    private fun download(button: View): List<String> {
        // The previous latest dialog is kept so that a quality list opened again later is not
        // mistaken for an older dialog.
        val before = ShadowDialog.getLatestDialog()
        button.performClick()
        waitFor("the quality list") { ShadowDialog.getLatestDialog().let { it != before && it is AlertDialog } }
        return items()
    }

    private fun items(): List<String> {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Labels are read in list order through the adapter's `getItem(...).toString()`.
        return (0 until list.count).map { list.adapter.getItem(it).toString() }
    }

    private fun choose(item: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = items().indexOf(item)
        // Clicking with a real row view runs the dialog's item listener; a quality choice opens
        // the next dialog, which idling then shows.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    @Test
    fun episodeQualitiesLeaveOutFullHdAndCopyTheLink() {
        val episode = openSeason1().findViewById<RecyclerView>(R.id.rv_child_episode_list).getChildAt(0)
        val qualities = download(episode.findViewById(R.id.download_btn_child_episode))
        // Without the key app, the episode list has no 1080p entry.
        assertEquals(listOf("Northern Lights S01E01 SD", "Northern Lights S01E01 720p"), qualities)
        choose("Northern Lights S01E01 720p")
        choose("Скопировать ссылку")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied link has the form `/torrents/file/<id>/<quality>.torrent`, where the id is
        // 101101 for S01E01; the whole season below uses 1011.
        assertEquals("${site.baseUrl}/torrents/file/101101/720p.torrent", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Ссылка скопирована в буфер обмена!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withTheKeyAppSeasonQualitiesIncludeFullHdAndOpenInATorrentAppIfAny() {
        installKeyApp()
        val button = openSeason1().findViewById<View>(R.id.download_btn_parent_season)
        val qualities = listOf("Northern Lights S01 SD", "Northern Lights S01 720p", "Northern Lights S01 1080p")
        assertEquals(qualities, download(button))
        choose("Northern Lights S01 1080p")
        choose("Открыть с помощью")
        // The open action starts an intent carrying the torrent URL and the bittorrent MIME type.
        val torrent = shadowOf(home).nextStartedActivity
        assertEquals("${site.baseUrl}/torrents/file/1011/1080p.torrent", torrent.dataString)
        assertEquals("application/x-bittorrent", torrent.type)

        shadowOf(app).checkActivities(true) // no app handles the torrent now
        // Once nothing resolves, Robolectric makes starting the intent fail, and the app answers
        // with the "no suitable app" toast.
        download(button)
        choose("Northern Lights S01 SD")
        choose("Открыть с помощью")
        assertEquals("Нет подходящего приложения!", ShadowToast.getTextOfLatestToast())
    }
}
