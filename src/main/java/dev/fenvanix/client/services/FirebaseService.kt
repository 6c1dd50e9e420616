/*
 * Turns incoming Firebase data messages into local notifications or a stored setting.
 * onMessageReceived reads the "type" field. An app update posts a notification that opens the TV
 * or phone home screen with the update link and changelog. A domain update quietly saves the new
 * domain. Any other type, or none, posts an episode notification. Both notifying paths build on
 * the "NOTIFY_ID" channel with a random id and use request code 0 for their pending intent, while
 * a refreshed token is only logged.
 */
package dev.fenvanix.client.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import dev.fenvanix.client.R
import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlin.random.Random

class FirebaseService : FirebaseMessagingService() {
    /** Отправка оповещения о выходе нового эпизода */
    private fun sendNotification(data: Map<String, String>) {
        // Every field may be absent; a missing title or text is passed to the builder as null.
        val text = data["text"]
        val title = data["title"]
        val url = data["url"]

        // Без ссылки открываем приложение, со ссылкой — просмотр ссылки
        val notifyIntent = if (url.isNullOrEmpty())
            Intent(applicationContext, HomeActivity::class.java)
        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                applicationContext, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )

        val builder = NotificationCompat.Builder(applicationContext, "NOTIFY_ID")
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.movie_24dp)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        with(NotificationManagerCompat.from(applicationContext)) {
            // Ids run from 0 to 999, so a message that draws an id already on screen replaces that
            // notification instead of adding one.
            notify(Random.nextInt(1000), builder.build())
        }
    }

    /** Отправка оповещения об обновлении приложения */
    private fun sendNotifyUpdate(data: Map<String, String>) {
        val url = data["update_url"]
        val changelog = data["changelog"]
        val text = data["text"]
        val title = data["title"]

        // The target screen depends on whether the app runs on a TV, so the update extras reach
        // the home activity of the current platform.
        val updateScreen = if (GlobalVariables.isAndroidTV())
            Intent(applicationContext, HomeTVActivity::class.java)
        else Intent(applicationContext, HomeActivity::class.java)
        updateScreen.putExtra("update_url", url)
        updateScreen.putExtra("changelog", changelog)
        // The custom action sets these launches apart from ordinary starts of the same activity.
        updateScreen.action = "dev.fenvanix.client.UPDATE"

        // Intents from different update messages share component and action, and extras are not
        // part of intent matching, so with request code 0 and FLAG_UPDATE_CURRENT every earlier
        // update notification opens with the newest update_url and changelog.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                0,
                updateScreen,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        val builder = NotificationCompat.Builder(applicationContext, "NOTIFY_ID")
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.arrow_circle_up_24dp)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        with(NotificationManagerCompat.from(applicationContext)) {
            notify(Random.nextInt(1000), builder.build())
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A missing "type" falls into the else branch, so untyped messages are treated as episode
        // notifications.
        when (message.data["type"]) {
            "UPDATE_APP" -> {
                sendNotifyUpdate(data = message.data)
            }
            "UPDATE_DOMAIN" -> {
                val domain = message.data["domain_url"]
                // A missing or empty domain is ignored, so a message without one never clears the
                // stored default.
                if (!domain.isNullOrEmpty()) {
                    // The helper receives the application context first, then the new domain is
                    // saved; no notification is shown for this type.
                    PreferenceHelper.init(applicationContext)
                    PreferenceHelper.setDomainDefault(domain)
                }
            }
            else -> sendNotification(data = message.data)
        }
        Log.d(TAG, "MessageReceived")
    }

    /**
     * The new token is only logged; nothing here sends it anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "TokenRefreshed")
    }

    companion object {
        const val TAG = "FirebaseService"
    }
}
