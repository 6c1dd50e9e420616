/*
 * Application subclass that publishes itself in appInstance during onCreate, after installing an
 * uncaught-exception handler and before initialising PreferenceHelper. Other classes reach
 * clipboard, browser, video-player, package and UI-mode helpers through that instance.
 * checkNetwork returns connectivity at once and mirrors it into the network LiveData.
 * setAlarmNotify schedules or cancels a repeating broadcast to NotificationReceiver.
 */
package dev.fenvanix.client.singletons

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast

import androidx.lifecycle.MutableLiveData

import dev.fenvanix.client.R
import dev.fenvanix.client.services.NotificationReceiver

import kotlin.TypeCastException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import unnamed.CustomizedExceptionHandler

/**
 * Application subclass that holds the process-wide instance in appInstance.
 */
class SessionManager : Application() {

    /**
     * Last result of checkNetwork; it holds no value until checkNetwork first runs.
     */
    var network: MutableLiveData<Boolean> = MutableLiveData()

    fun checkNetwork(context: Context = applicationContext): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // No active network gives false, as does a network that is neither connected nor
        // connecting.
        val value = activeNetwork?.isConnectedOrConnecting ?: false
        // LiveData.value may only be set on the main thread, so the update is posted there, and
        // the returned value does not wait for it.
        GlobalScope.launch(Dispatchers.Main) {
            network.value = value
        }
        return value
    }

    fun copyText(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", text)
        clipboard.setPrimaryClip(clip)
    }

    fun intentURL(url: String) {
        try {
            val browseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Needed because the activity is started from the application context, not from an
            // activity.
            browseIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(browseIntent)
        } catch (e: ActivityNotFoundException) {
            makeToast("Нет подходящего приложения!")
        }
    }

    fun intentVideo(videoURL: String) {
        try {
            val videointent = Intent(Intent.ACTION_VIEW, Uri.parse(videoURL))
            // Replaces the data set by the constructor and adds the video MIME type, so only apps
            // that accept video match.
            videointent.setDataAndType(Uri.parse(videoURL), "video/*")
            videointent.putExtra("title", getString(R.string.app_name))
            videointent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            startActivity(videointent)
        } catch (e: ActivityNotFoundException) {
            makeToast("Не удалось найти плеер для воспроизведения!")
        }
    }

    fun isAndroidTV(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun makeToast(text: String) {
       Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate() {

        //установка ExceptionHandler
        // NOTE: this uses the external storage
        Thread.setDefaultUncaughtExceptionHandler(CustomizedExceptionHandler("/storage/emulated/0/"))
        // don't call super.onCreate() before activating the ExceptionHandler!
        super.onCreate()
        // appInstance throws until this assignment runs.
        appInstance = this

        // The default argument of setAlarmNotify reads PreferenceHelper.notifySettings, which is
        // initialised here.
        PreferenceHelper.init(applicationContext)
    }

     fun setAlarmNotify(timeInterval: Int = PreferenceHelper.notifySettings){
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val notificationIntent = Intent(applicationContext, NotificationReceiver::class.java)
        // Request code 0 and no flags, so every call builds an equal PendingIntent that cancel can
        // match.
        val contentIntent = PendingIntent.getBroadcast(applicationContext, 0, notificationIntent, 0)

        // Values 1 and 2 start the same schedule, 3 cancels it, and any other value leaves the
        // alarm unchanged.
        when (timeInterval) {
            1,2  -> {
                // The interval is INTERVAL_FIFTEEN_MINUTES / 15 * 2, so 900000 / 15 * 2 = 120000
                // ms, two minutes. The first trigger is now, and because the alarm is inexact the
                // system may shift deliveries.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15 * 2, contentIntent)
            }
            3  -> {
                alarmManager.cancel(contentIntent)
            }
        }
    }

    companion object{
        /**
         * Singleton instance of object; reading it before onCreate has set it throws.
         */
        lateinit var appInstance: SessionManager
            private set
    }
}
