package dev.fenvanix.client

import com.google.android.material.bottomnavigation.BottomNavigationView

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.singletons.PreferenceHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class HomeActivityTest : AppTest() {

    @Test
    fun startsWithFiveTabsAndFetchesTheNickname() {
        signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val tabs = home.findViewById<BottomNavigationView>(R.id.nav_view_home).menu
        assertEquals(5, tabs.size())
        assertFalse(tabs.getItem(3).isVisible)
        waitFor("the nickname") { PreferenceHelper.getNickname() == "Тестер" }
        waitFor("the new episodes tab") { home.supportFragmentManager.findFragmentByTag("SeriesFragment") != null }
    }
}
