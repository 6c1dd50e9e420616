/*
 * Opens SettingsPreferences through the home screen's bottom navigation and exercises its entries
 * by calling their change listeners or clicking them. The tests cover the notification interval
 * (summary, alarm count, baseline refresh), the domain dialog, the TV-mode switch, signing out,
 * and whether the premium entry is visible with or without the key app.
 */
package dev.fenvanix.client

import android.app.AlarmManager

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference

import com.google.android.material.bottomnavigation.BottomNavigationView

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.activities.LoginActivity
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.dialogs.DomainSettingsDialog
import dev.fenvanix.client.fragments.SettingsPreferences
import dev.fenvanix.client.singletons.PreferenceHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {

    /**
     * Set by openSettings, so a test can read the intents started by that same home screen.
     */
    private lateinit var home: HomeActivity

    private fun openSettings(): SettingsPreferences {
        home = startHome()
        // Selecting the settings item adds the fragment; idling commits it before the lookup by
        // tag.
        home.findViewById<BottomNavigationView>(R.id.nav_view_home).selectedItemId = R.id.nav_item_settings
        idle()
        return home.supportFragmentManager.findFragmentByTag("SettingsPreferences") as SettingsPreferences
    }

    @Test
    fun notificationIntervalSetsTheAlarmAndTheBaseline() {
        val notify = openSettings().findPreference<ListPreference>("notify_settings")!!
        assertEquals("Все новые серии", notify.summary)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        // `callChangeListener` returns the listener's verdict. The value "3" is accepted, switches
        // notifications off, and leaves no alarm scheduled.
        assertTrue(notify.callChangeListener("3"))
        assertEquals("Отключены", notify.summary)
        assertEquals(0, alarms.scheduledAlarms.size)

        // The baseline is cleared first, so choosing "2" must refill it from the favourites'
        // newest episode.
        PreferenceHelper.setNotifyPref("", "")
        notify.callChangeListener("2")
        assertEquals(1, alarms.scheduledAlarms.size)
        waitFor("the favourites' baseline") { PreferenceHelper.getNotifyPref() == Pair("Последний рейс", "1 сезон 4 серия") }
    }

    @Test
    fun accountDomainTvModeAndPremiumEntries() {
        val settings = openSettings()
        settings.findPreference<Preference>("domain_settings")!!.performClick()
        idle()
        assertTrue(home.supportFragmentManager.findFragmentByTag("DomainSettingsDialog") is DomainSettingsDialog)
        assertTrue(settings.findPreference<Preference>("premium_settings")!!.isVisible)

        // Turning the switch on stores TV mode and starts HomeTVActivity.
        settings.findPreference<SwitchPreference>("ui_settings")!!.callChangeListener(true)
        assertTrue(PreferenceHelper.getTVMode())
        assertEquals(HomeTVActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Signing out clears the session, starts LoginActivity with the LOGIN action so the form
        // is shown despite any session, and finishes home.
        settings.findPreference<Preference>("exit_settings")!!.performClick()
        val login = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("dev.fenvanix.client.LOGIN", login.action)
        assertNull(PreferenceHelper.session)
        assertTrue(home.isFinishing)
    }

    @Test
    fun premiumEntryHiddenWithTheKeyApp() {
        installKeyApp()
        assertFalse(openSettings().findPreference<Preference>("premium_settings")!!.isVisible)
    }
}
