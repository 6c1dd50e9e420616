/*
 * Checks the TV screens on a device whose UI mode reports television. LoginTVActivity with a
 * stored session starts HomeTVActivity, or HomeActivity once the TV switch in preferences is off.
 * HomeTVActivity's navigation menu moves between the new-episodes, catalogue and settings
 * destinations, and each destination's content is waited for.
 */
package dev.fenvanix.client

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.androidtv.activities.LoginTVActivity
import dev.fenvanix.client.fragments.SettingsPreferences
import dev.fenvanix.client.singletons.PreferenceHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 20: the TV launcher and the TV home, on a device whose UI mode is television. */
class TVHomeTest : AppTest() {

    /**
     * Runs before each test, so every activity built afterwards sees the television mode.
     */
    @Before
    fun onTV() = shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /**
     * Builds the launcher through setup and gives the class name of the activity it started.
     */
    private fun homeStartedByLauncher(): String? =
        Robolectric.buildActivity(LoginTVActivity::class.java).setup().get()
            .let { shadowOf(it).nextStartedActivity.component?.className }

    @Test
    fun tvLauncherWithSessionOpensTvHomeUnlessTheTvSwitchIsOff() {
        signIn()
        assertEquals(HomeTVActivity::class.java.name, homeStartedByLauncher())
        // The stored preference wins over the device's television mode.
        PreferenceHelper.setTVMode(false)
        assertEquals(HomeActivity::class.java.name, homeStartedByLauncher())
    }

    @Test
    fun tvHomeShowsNewEpisodesAndTheMenuSwitchesScreens() {
        signIn()
        val home = Robolectric.buildActivity(HomeTVActivity::class.java).setup().get()
        val nav = home.navController
        assertEquals(R.id.seriesFragment, nav.currentDestination?.id)
        // The new-episodes list is complete at 15 rows and the catalogue at 4 series.
        waitFor("the new episodes") { home.findViewById<RecyclerView>(R.id.rv_new_series)?.adapter?.itemCount == 15 }
        waitFor("the nickname") { PreferenceHelper.getNickname() == "Тестер" }
        val menu = home.findViewById<NavigationView>(R.id.navigation_view_main_tv).menu
        menu.performIdentifierAction(R.id.allSeriesFragmentTV, 0)
        waitFor("the catalogue") { home.findViewById<RecyclerView>(R.id.rv_all_series_tv)?.adapter?.itemCount == 4 }
        assertEquals(R.id.allSeriesFragmentTV, nav.currentDestination?.id)
        menu.performIdentifierAction(R.id.settingsFragment, 0)
        idle()
        assertEquals(R.id.settingsFragment, nav.currentDestination?.id)
        // The settings fragment lives in the NavHostFragment's child manager, and `last()` is the
        // one most recently added there.
        val host = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        assertTrue(host.childFragmentManager.fragments.last() is SettingsPreferences)
    }
}
