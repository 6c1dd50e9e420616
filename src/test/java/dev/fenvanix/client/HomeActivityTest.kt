/*
 * Starts HomeActivity under different conditions and checks what it sets up or shows: a normal
 * start, the key app installed, an update intent, a stopped site and no network. Each test signs
 * in first, so the activity starts with a stored session.
 */
package dev.fenvanix.client

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.dialogs.DomainSettingsDialog
import dev.fenvanix.client.dialogs.NetworkDialog
import dev.fenvanix.client.dialogs.UpdateDialog
import dev.fenvanix.client.singletons.PreferenceHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeActivityTest : AppTest() {

    /**
     * A null intent lets Robolectric build the default one for HomeActivity.
     */
    private fun start(intent: Intent? = null): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()

    @Test
    fun startsWithFiveTabsAndFetchesSessionAndNickname() {
        signIn()
        // The activity has to replace this stored session, and the wait below passes once the
        // value differs.
        PreferenceHelper.session = "stale"
        val home = start()
        val tabs = home.findViewById<BottomNavigationView>(R.id.nav_view_home).menu
        assertEquals(5, tabs.size())
        // Tab 3 is hidden without the key app, and newsTabOnlyWithTheKeyApp expects it visible
        // with the app.
        assertFalse(tabs.getItem(3).isVisible)
        waitFor("the nickname") { PreferenceHelper.getNickname() == "Тестер" }
        waitFor("the session") { PreferenceHelper.session != "stale" }
        waitFor("the new episodes tab") { home.supportFragmentManager.findFragmentByTag("SeriesFragment") != null }
        assertFalse(PreferenceHelper.firstLaunch)
        // A start schedules exactly one alarm and creates the "NOTIFY_ID" notification channel.
        assertEquals(1, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).scheduledAlarms.size)
        assertNotNull(app.getSystemService(android.app.NotificationManager::class.java).getNotificationChannel("NOTIFY_ID"))
    }

    @Test
    fun newsTabOnlyWithTheKeyApp() {
        signIn()
        installKeyApp()
        assertTrue(start().findViewById<BottomNavigationView>(R.id.nav_view_home).menu.getItem(3).isVisible)
    }

    @Test
    fun updateActionShowsTheUpdateDialog() {
        signIn()
        val intent = Intent(app, HomeActivity::class.java).setAction("dev.fenvanix.client.UPDATE")
            .putExtra("changelog", "<b>Новое</b>").putExtra("update_url", "https://example.org/app.apk")
        val home = start(intent)
        idle()
        val dialog = home.supportFragmentManager.findFragmentByTag("UpdateDialog") as UpdateDialog
        assertEquals("Новое", dialog.requireView().findViewById<TextView>(R.id.changelog_text_update).text.toString())
    }

    @Test
    fun blockedDomainShowsTheDomainDialog() {
        signIn()
        // With the site stopped, the start shows the domain dialog together with the
        // blocked-domain toast.
        site.stop()
        val home = start()
        waitFor("the domain dialog") { home.supportFragmentManager.findFragmentByTag("DomainSettingsDialog") is DomainSettingsDialog }
        assertEquals("Этот домен заблокирован!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineStartShowsTheNetworkSheetAndRetryLoadsTheHome() {
        signIn()
        // The network is taken away before the activity is built, and online(true) later gives
        // back the NetworkInfo saved in @Before.
        online(false)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The nullable cast returns null once the sheet is dismissed, which the final assertNull
        // relies on.
        fun sheet() = home.get().supportFragmentManager.findFragmentByTag("NetworkDialog") as NetworkDialog?
        waitFor("the network dialog") { sheet() != null }
        online(true)
        sheet()!!.requireView().findViewById<View>(R.id.reconnect_btn_network).performClick()
        waitFor("the new episodes") { (home.get().findViewById<RecyclerView>(R.id.rv_new_series)?.adapter?.itemCount ?: 0) > 0 }
        assertNull(sheet())
    }
}
