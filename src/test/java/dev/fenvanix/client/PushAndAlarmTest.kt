/*
 * Feeds data messages straight into FirebaseService.onMessageReceived and checks what each message
 * type does. UPDATE_APP posts a notification whose content intent opens HomeActivity with the
 * changelog. UPDATE_DOMAIN changes the default domain. EPISODE posts a titled notification. The
 * second test runs NotificationReceiver against a stored baseline and toggles alarms through
 * setAlarmNotify, reading results from Robolectric's NotificationManager and AlarmManager shadows.
 */
package dev.fenvanix.client

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent

import com.google.firebase.messaging.RemoteMessage

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.services.FirebaseService
import dev.fenvanix.client.services.NotificationReceiver
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushAndAlarmTest : AppTest() {

    /**
     * A getter, so every use reads the current list of posted notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each message gets a fresh service that is created but never started; the data pairs become
     * the message's data map.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(FirebaseService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())

    @Test
    fun eachMessageTypeHasItsResult() {
        push("type" to "UPDATE_APP", "title" to "Обновление", "update_url" to "https://example.org/app.apk", "changelog" to "Новое")
        val update = shadowOf(notifications.single().contentIntent)
        assertEquals("dev.fenvanix.client.UPDATE", update.savedIntent.action)
        assertEquals(HomeActivity::class.java.name, update.savedIntent.component!!.className)
        assertEquals("Новое", update.savedIntent.getStringExtra("changelog"))

        push("type" to "UPDATE_DOMAIN", "domain_url" to "https://www.fenvanix.new")
        // The domain message replaces only MAIN_URL_DEFAULT, while MAIN_URL stays on the site
        // fake's base URL.
        assertEquals("https://www.fenvanix.new", GlobalVariables.MAIN_URL_DEFAULT)
        assertEquals(site.baseUrl, GlobalVariables.MAIN_URL)

        // The update notification is cleared so that `single()` below sees only the episode one.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        push("type" to "EPISODE", "title" to "Северное сияние", "text" to "Новая серия")
        assertEquals("Северное сияние", notifications.single().extras.getString("android.title"))
    }

    @Test
    fun alarmNotifiesOnlyTheEpisodesNewerThanTheBaselineAndMovesIt() {
        signIn()
        PreferenceHelper.setNotifyPref("Последний рейс", "1 сезон 3 серия")
        // The baseline for "Последний рейс" is "1 сезон 3 серия", so only the newer "1 сезон 4
        // серия" is notified and then becomes the baseline.
        NotificationReceiver().onReceive(app, Intent())
        waitFor("the new baseline") { PreferenceHelper.getNotifyPref().second == "1 сезон 4 серия" }
        waitFor("the notification") { notifications.isNotEmpty() }
        assertEquals("1 сезон 4 серия", notifications.single().extras.getString("android.text"))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Interval value 2 leaves one alarm scheduled; value 3 leaves none.
        app.setAlarmNotify(2)
        assertEquals(1, alarms.scheduledAlarms.size)
        app.setAlarmNotify(3)
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
