package dev.fenvanix.client

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager
import dev.fenvanix.stubs.BalancerStub
import dev.fenvanix.stubs.SiteStub

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the site and balancer stand-ins for each test and points the app at them, and does the
 * host's part of the start that Robolectric leaves out: Firebase's init provider.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected var site = SiteStub()
    protected val balancer = BalancerStub()
    protected val app: SessionManager get() = SessionManager.appInstance
    private var network: NetworkInfo? = null

    @Before
    fun startStandIns() {
        network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        PreferenceHelper.setDomain(site.start())
        balancer.start()
        GlobalVariables.HDVB_API_URL = balancer.apiUrl
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "dev.fenvanix.client.firebaseinitprovider")
    }

    @After
    fun stopStandIns() {
        site.stop()
        balancer.stop()
    }

    /** Signs in as the stand-in's user, as LoginActivity does. */
    protected fun signIn() = runBlocking { FenvaNixAPI().auth("tester", "secret") }

    /** Signs in and starts the home screen, as the launcher does with a stored session. */
    protected fun startHome(): HomeActivity {
        signIn()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    protected fun View.v(id: Int): View = findViewById(id)
    protected fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun View.rows(id: Int): RecyclerView = findViewById(id)

    protected fun installKeyApp() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "dev.fenvanix.plus" })

    /** Takes the device's network away, or gives back the one it started with. */
    protected fun online(on: Boolean) =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (on) network else null)

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, since the site answers on other threads. */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
