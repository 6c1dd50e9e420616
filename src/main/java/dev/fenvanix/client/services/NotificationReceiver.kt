/*
 * Checks for episodes newer than the last one remembered each time the broadcast arrives, and
 * posts one notification per new episode. onReceive keeps the context and loads the stored marker
 * (name and episode) and the list choice into fields. checkNotify then gates on those values and
 * on the network before launching an IO coroutine. That coroutine fetches page 1, saves its newest
 * entry as the next marker and returns the entries above the old marker for sendNotify to post.
 * getNotifyPref must run before checkNotify, because the coroutine reads the fields it fills.
 */
package dev.fenvanix.client.services

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import dev.fenvanix.client.R
import dev.fenvanix.client.activities.LoginActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationReceiver : BroadcastReceiver() {
    /**
     * 1 selects the full new-series list and any other value selects the notification list; it is
     * overwritten from preferences on every broadcast.
     */
    private var notifySettings = 1
    /**
     * Name and episode of the newest entry seen by the previous check; they mark where the scan in
     * checkNewSeries stops.
     */
    private var name = ""
    private var episode = ""
    lateinit var context: Context

    private fun checkNotify() {
        // Both stored values must be non-empty and the network reachable; otherwise the broadcast
        // does nothing, and no new marker is written.
        if (name.isNotEmpty() && episode.isNotEmpty()) {
            if (SessionManager().checkNetwork(context)) {
                // The fetch runs in a coroutine that continues after onReceive returns, using the
                // fields as they were set for this broadcast.
                GlobalScope.launch(Dispatchers.IO) {
                    val newSeries = checkNewSeries()
                    when {
                        newSeries.isNotEmpty() -> sendNotify(newSeries, context)
                    }
                }
            }
        }
    }

    private fun getNotifyPref() {
        notifySettings = PreferenceHelper.notifySettings
        val notifyPref = PreferenceHelper.getNotifyPref()
        name = notifyPref.first
        episode = notifyPref.second
    }

    private fun sendNotify(seriesList: List<NewSeriesItem>, context: Context) {
        for (series in seriesList) {
            val notifyIntent = Intent(context, LoginActivity::class.java)
            // Every notification shares request code 0 and an equal intent, so all of them reuse
            // one PendingIntent that opens the login screen.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(context, "NOTIFY_ID")
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.movie_24dp)
                .setContentTitle(series.name)
                .setContentText(series.episode)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            with(NotificationManagerCompat.from(context)) {
                // Ids are drawn from 0 to 99, so two entries of one batch can get the same id, and
                // the later one then replaces the earlier.
                notify(Random.nextInt(100), builder.build())
            }
        }
    }

    private fun setNotifyPref(name: String, episode: String) {
        val sharedName = "prefs"
        val sharedPref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE)
        sharedPref.edit()
            .putString("name", name)
            .putString("episode", episode)
            .apply()
    }

    private suspend fun checkNewSeries(): List<NewSeriesItem> = withContext(Dispatchers.IO) {
        val notifySeriesList = ArrayList<NewSeriesItem>()
        val fenvaNixAPI = FenvaNixAPI()

        val seriesList = if (notifySettings == 1) { // Список сериалов
            fenvaNixAPI.getNewSeriesList(1)
        } else { // Список оповещения
            fenvaNixAPI.getNewSeriesList(1, true)
        }

        if (!seriesList.isNullOrEmpty()) {
            // The newest entry becomes the stored marker before the scan, but the name and episode
            // fields still hold the previous marker, which the loop below compares against.
            setNotifyPref(
                seriesList[0].name,
                seriesList[0].episode
            ) // Записываем последний эпизод и серию

            // Entries are collected from the top until the previous marker is met. Example: stored
            // (B, 3) and list [A 5, C 1, B 3, D 2] gives [A 5, C 1]. If the marker is absent from
            // the page, every entry is returned.
            for (series in seriesList) {
                if (name == series.name && episode == series.episode) {
                    break
                }

                notifySeriesList.add(series)
            }
        }

        return@withContext notifySeriesList
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        println("Received")
        // A null context skips the check entirely.
        if (context != null) {
            this.context = context
            getNotifyPref()
            checkNotify()
        }
    }
}
