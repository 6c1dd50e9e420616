/*
 * Android TV home screen that runs app startup work and hosts a WebView page scraper. onCreate
 * shows an update dialog when launched with the update action, then calls initApp and wires the
 * navigation drawer to the nav host. initApp does the Firebase, notification, permission and
 * network setup, and only when a network is present does it test the domain, fetch the session and
 * load the nickname in coroutines on lifecycleScope. getHTML loads a URL into the WebView, and
 * once the page finishes it passes the page's HTML to the registered JavaScriptInterface and hides
 * the given progress bar.
 */
package dev.fenvanix.client.androidtv.activities

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

import dev.fenvanix.client.R
import dev.fenvanix.client.activities.ActivityInterface
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.DomainSettingsDialog
import dev.fenvanix.client.dialogs.NetworkDialog
import dev.fenvanix.client.dialogs.UpdateDialog
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager
import dev.fenvanix.client.utils.JavaScriptInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeTVActivity : AppCompatActivity(), ActivityInterface {

    lateinit var navController: NavController
    /**
     * A single dialog instance is shared by every network callback, so its isAdded state keeps it
     * from being shown twice.
     */
    private val dialog = NetworkDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_tv)
        // If the update intent lacks extras, the changelog and URL fall back to empty strings
        // rather than null.
        if (intent.action == "dev.fenvanix.client.UPDATE") {
            val changelog = intent.getStringExtra("changelog") ?: ""
            val url = intent.getStringExtra("update_url") ?: ""
            UpdateDialog.newInstance(changelog, url).show(supportFragmentManager, "UpdateDialog")
        }
        initApp()
        // This only works after setContentView, because the nav host fragment lives in that
        // layout.
        navController = findNavController(R.id.nav_host_fragment)
        val navigation = findViewById<NavigationView>(R.id.navigation_view_main_tv)
        navigation.setupWithNavController(navController)
    }

    override fun getHTML(iframeURL: String, progressBar: View) {

        println(iframeURL)
        findViewById<WebView>(R.id.web_view).webViewClient = WebViewClient()

        findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true

        findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true

        // Registered under the name HtmlHandler, which the script injected in onPageFinished
        // calls.
        findViewById<WebView>(R.id.web_view).addJavascriptInterface(JavaScriptInterface(), "HtmlHandler")

        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {

            // Hands the loaded page's HTML to the JavaScript interface.
            override fun onPageFinished(view: WebView, url: String) {
                // innerHTML leaves out the html element's own tag, so the script wraps the result
                // in html tags before passing the whole document to handleHDVB.
                findViewById<WebView>(R.id.web_view).loadUrl("javascript:window.HtmlHandler.handleHDVB" + "('<html>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                progressBar.visibility = View.INVISIBLE
            }

        }

        // Sends a fixed desktop Chrome user agent string instead of the WebView default.
        findViewById<WebView>(R.id.web_view).settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36"

        // The load starts last, so the client and the JavaScript interface are already in place
        // when the page finishes.
        findViewById<WebView>(R.id.web_view).loadUrl(iframeURL)

    }

    private fun initApp() {
        // firstStart sets the first-launch flag, so it runs once per install.
        if (PreferenceHelper.firstLaunch) firstStart()
        subscribeToTopics()
        SessionManager.appInstance.setAlarmNotify()
        deleteNotify()
        requestPermissions()
        createChannel()
        // The observer is bound to this activity's lifecycle, and each change in network state
        // goes to networkCheck.
        SessionManager.appInstance.network.observe(this, Observer {
            networkCheck(it, dialog)
        })
        // With no network now, the connection test, session fetch and nickname load are all
        // skipped for this creation.
        if (SessionManager.appInstance.checkNetwork()) {
            checkConnection()
            // These three coroutines run with no ordering between them, and the session result is
            // not used here.
            lifecycleScope.launch(Dispatchers.IO) {
                FenvaNixAPI().getSession()
            }
            setProfile()
        }
    }

    private fun checkConnection() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (!FenvaNixAPI().testConnection()) {
                // The toast says "This domain is blocked!", and the dialog lets the user set
                // another domain.
                SessionManager.appInstance.makeToast("Этот домен заблокирован!")
                DomainSettingsDialog().show(supportFragmentManager, "DomainSettingsDialog")
            }
        }
    }

    private fun networkCheck(
            network: Boolean,
            dialog: NetworkDialog
    ) {
        try {
            // A dialog is shown only for a false value and only if one is not already added, so
            // repeated offline events don't stack.
            if (!network && !dialog.isAdded) {
                dialog.show(supportFragmentManager, "NetworkDialog")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setProfile() {
        lifecycleScope.launch(Dispatchers.Main) {
            val nick = FenvaNixAPI().getNickname()
            // A null nickname leaves the stored one as it is.
            if (nick != null) PreferenceHelper.setNickname(nick)
        }
    }

    private fun deleteNotify() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    private fun firstStart() {
        // The token is only logged, and the first-launch flag below is set right away, without
        // waiting for this async result.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }

                    val token = task.result?.token
                    Log.d("TAG", token ?: "")

                })
        PreferenceHelper.setFirstLaunch()
    }

    private fun subscribeToTopics() {
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        // Premium and free are mutually exclusive, so a change in status moves the device from one
        // topic to the other.
        if (GlobalVariables.isPremium()) {
            FirebaseMessaging.getInstance().subscribeToTopic("premium")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("free")
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("free")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("premium")
        }
        if (SessionManager.appInstance.isAndroidTV()) FirebaseMessaging.getInstance().subscribeToTopic("android_tv")
        else FirebaseMessaging.getInstance().subscribeToTopic("other_devices")
    }

    private fun createChannel() {
        // Notification channels exist only on Android 8.0 and later, so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Сериалы"
            val descriptionText = "Новые серии"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Notifications must post to the channel ID "NOTIFY_ID" to use this channel, which is
            // named "Series" and described as "New episodes".
            val mChannel = NotificationChannel("NOTIFY_ID", name, importance)
            mChannel.description = descriptionText
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    private fun requestPermissions() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }

}
