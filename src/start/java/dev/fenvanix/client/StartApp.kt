/*
 * Brings up the app's launcher once under Robolectric, against local SiteStub and BalancerStub
 * servers, and keeps a PNG of what it draws. The steps run in a fixed order: both servers start
 * and their addresses go into PreferenceHelper and GlobalVariables, Firebase's provider is set up,
 * and only then is the activity built. The screen is drawn after the main looper has run what
 * setup posted.
 */
package dev.fenvanix.client

import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import com.google.firebase.provider.FirebaseInitProvider

import dev.fenvanix.client.activities.LoginActivity
import dev.fenvanix.client.androidtv.activities.LoginTVActivity
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.stubs.BalancerStub
import dev.fenvanix.stubs.SiteStub

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README.md): starts the site and balancer stand-ins on loopback, points
 * the app at them, launches the launcher under Robolectric and saves the screen it shows as
 * target/start-screen.png. With -Dstart.tv=true it starts the TV launcher, LoginTVActivity, on a
 * television instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val site = SiteStub()
        val balancer = BalancerStub()
        // The value site.start() returns becomes the app's domain, while the balancer's apiUrl is
        // read only after its own start.
        PreferenceHelper.setDomain(site.start())
        balancer.start()
        GlobalVariables.HDVB_API_URL = balancer.apiUrl
        println("site: ${site.baseUrl}, balancer: ${balancer.apiUrl}")
        // FirebaseInitProvider is registered under the app's authority before any activity is
        // built.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "dev.fenvanix.client.firebaseinitprovider")

        // Only the exact text "true" picks the TV path; any other value, or no property at all,
        // gives the phone screen.
        val tv = System.getProperty("start.tv") == "true"
        if (tv) {
            // The leading "+" adds to the @Config qualifiers instead of replacing them, which
            // gives a 960x540dp landscape television screen.
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
            // UiModeManager's mode type is set to television as well, for code that asks the
            // service rather than the configuration.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        val activity = Robolectric.buildActivity(if (tv) LoginTVActivity::class.java else LoginActivity::class.java)
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream throws if the target
        // folder does not exist.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shown, saved as ${file.absolutePath}")
        site.stop()
        balancer.stop()
    }
}
