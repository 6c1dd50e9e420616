/*
 * Hosts the main screen, whose bottom navigation swaps fragments into a single container. On
 * creation it runs startup work: it shows the update dialog when launched with the update action,
 * subscribes to messaging topics, clears notifications, creates a notification channel and
 * requests storage permission. It also watches network state and, when online, tests the domain,
 * opens a session and stores the nickname. The selected menu item is kept in idNav across
 * recreation and re-applied in onResume. getHTML loads a URL in a WebView and sends the rendered
 * page's HTML to a JavaScript interface.
 */
package dev.fenvanix.client.activities

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

import dev.fenvanix.client.R
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.DomainSettingsDialog
import dev.fenvanix.client.dialogs.NetworkDialog
import dev.fenvanix.client.dialogs.UpdateDialog
import dev.fenvanix.client.fragments.AllSeriesFragment
import dev.fenvanix.client.fragments.FavoritesFragment
import dev.fenvanix.client.fragments.NewsListFragment
import dev.fenvanix.client.fragments.SeriesFragment
import dev.fenvanix.client.fragments.SettingsPreferences
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager
import dev.fenvanix.client.utils.JavaScriptInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeActivity : AppCompatActivity(), ActivityInterface {

    /**
     * Setting selectedItemId in onCreate runs the selection listener, so on a fresh start this
     * already holds a real item id by the time onResume compares against it.
     */
    private var idNav = 0

    /**
     * A single instance is reused so that its isAdded flag can keep networkCheck from showing it a
     * second time.
     */
    private val dialog = NetworkDialog()

    /**
     * Shows the dialog only when the network is down and the dialog is not already added; any
     * exception from show is printed rather than propagated.
     */
    private fun networkCheck(network: Boolean, dialog: NetworkDialog) {
        try {
            if (!network && !dialog.isAdded) {
                dialog.show(supportFragmentManager, "NetworkDialog")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Missing changelog or update_url extras reach the dialog as empty strings.
        if(intent.action == "dev.fenvanix.client.UPDATE") {
            val changelog = intent.getStringExtra("changelog") ?: ""
            val url = intent.getStringExtra("update_url") ?: ""
            UpdateDialog.newInstance(changelog, url).show(supportFragmentManager, "UpdateDialog")
        }
        val progressBar: ProgressBar = findViewById(R.id.progress_bar_home)
        progressBar.visibility = View.VISIBLE
        if (PreferenceHelper.firstLaunch) firstStart()
        subscribeToTopics()
        SessionManager.appInstance.setAlarmNotify()
        deleteNotify()
        requestPermissions()
        createChannel()

        // The observer is bound to this activity's lifecycle, and each false value it receives may
        // show the network dialog.
        SessionManager.appInstance.network.observe(this, Observer {
            networkCheck(it, dialog)
        })

        // getSession runs on the IO dispatcher, while checkConnection and setProfile launch their
        // own coroutines on Main.
        if (SessionManager.appInstance.checkNetwork()) {
            checkConnection()
            lifecycleScope.launch(Dispatchers.IO) {
                FenvaNixAPI().getSession()
            }
            setProfile()
        }

        val navigation = findViewById<BottomNavigationView>(R.id.nav_view_home)
        // The item is picked by position, not id, so reordering the menu changes which entry is
        // hidden for non-premium users.
        val menuItem = navigation.menu.getItem(3)
        menuItem.isVisible = GlobalVariables.isPremium()
        // Each known id replaces the fragment and records the id, and returning true marks the
        // item selected; any other id returns false and leaves the selection as it was.
        navigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_item_favorites -> {
                    openFragment(FavoritesFragment())
                    idNav = item.itemId
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.nav_item_new_series -> {
                    openFragment(SeriesFragment())
                    idNav = item.itemId
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.nav_item_series -> {
                    openFragment(AllSeriesFragment())
                    idNav = item.itemId
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.nav_item_news_list -> {
                    openFragment(NewsListFragment())
                    idNav = item.itemId
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.nav_item_settings -> {
                    openFragment(SettingsPreferences())
                    idNav = item.itemId
                    return@setOnNavigationItemSelectedListener true
                }
            }
            return@setOnNavigationItemSelectedListener false
        }
        // On recreation the fragment manager restores the current fragment, so the default tab is
        // selected only on a fresh start.
        if (savedInstanceState == null) {
            navigation.selectedItemId = R.id.nav_item_new_series
        }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        idNav = savedInstanceState.getInt("id")
    }

    override fun onResume() {
        super.onResume()
        val navigationView = findViewById<BottomNavigationView>(R.id.nav_view_home)
        // The comparison avoids re-running the listener, which would replace the visible fragment
        // with a new instance.
        if(navigationView.selectedItemId != idNav) navigationView.selectedItemId = idNav

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("id", idNav)
    }


    /**
     * Notification channels exist only on API 26 and above, so older versions skip this.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("NOTIFY_ID", "Сериалы", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Новые серии"
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Every creation of this activity cancels all notifications this app has posted.
     */
    private fun deleteNotify() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    private fun firstStart() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(OnCompleteListener {
                    if (!it.isSuccessful) return@OnCompleteListener
                    val deviceToken: String? = it.result?.token
                    // The token itself is a credential and is not written to the log
                    Log.d("TAG", if (deviceToken.isNullOrEmpty()) "" else "Instance ID token received")
                })
        PreferenceHelper.setFirstLaunch()
    }

    /**
     * The premium and free topics are kept exclusive by subscribing to one and unsubscribing from
     * the other, so a status change moves the device. The device-type topics are only ever
     * subscribed to.
     */
    private fun subscribeToTopics() {

        FirebaseMessaging.getInstance().subscribeToTopic("all")

        if (GlobalVariables.isPremium()) {
            FirebaseMessaging.getInstance().subscribeToTopic("premium")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("free")
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("free")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("premium")
        }
        if (SessionManager.appInstance.isAndroidTV()) {
            FirebaseMessaging.getInstance().subscribeToTopic("android_tv")
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("other_devices")
        }
    }

    private fun requestPermissions() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }

    /**
     * A replace without a back stack means Back leaves the activity instead of returning to the
     * previous tab, and the commit runs asynchronously.
     */
    private fun openFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container_home, fragment, fragment.javaClass.simpleName).commit()
    }

    /**
     * A false result from testConnection produces a toast and opens the domain settings dialog.
     */
    private fun checkConnection() {
        lifecycleScope.launch(Dispatchers.Main) {
            val connection = FenvaNixAPI().testConnection()
            if (!connection) {
                SessionManager.appInstance.makeToast("Этот домен заблокирован!")
                DomainSettingsDialog().show(supportFragmentManager, "DomainSettingsDialog")
            }
        }
    }

    /**
     * After each page finishes loading, the injected script wraps the html element's innerHTML in
     * html tags and passes it to handleHDVB on the object registered as HtmlHandler, then hides
     * progressBar. The registered name must match the name used in that script.
     */
    override fun getHTML(iframeURL: String, progressBar: View) {

        println(iframeURL)
        val web_view = findViewById<WebView>(R.id.web_view)
        web_view.webViewClient = WebViewClient()
        web_view.settings.javaScriptEnabled = true
        web_view.settings.domStorageEnabled = true

        web_view.addJavascriptInterface(JavaScriptInterface(), "HtmlHandler")
        // Once the page is loaded, hand its HTML over to the JavaScript interface
        web_view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                web_view.loadUrl("javascript:window.HtmlHandler.handleHDVB('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                progressBar.visibility = View.INVISIBLE
            }
        }

        // The request is sent with a desktop browser user agent instead of the WebView default.
        web_view.settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36"
        web_view.loadUrl(iframeURL)
    }

    /**
     * A null nickname leaves the stored value unchanged.
     */
    private fun setProfile() {
        lifecycleScope.launch(Dispatchers.Main) {
            val nickname = FenvaNixAPI().getNickname()
            if (nickname != null) {
                PreferenceHelper.setNickname(nickname)
            }
        }
    }
}
