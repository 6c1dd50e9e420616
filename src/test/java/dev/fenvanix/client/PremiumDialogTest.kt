/*
 * Checks the activate button of PremiumDialog shown over HomeActivity. Without the key app
 * installed it shows a toast and opens the store page. With the key app it starts LoginActivity,
 * then an intent with the key app's test action, and clears the stored session.
 */
package dev.fenvanix.client

import android.content.Intent
import android.view.View

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.activities.LoginActivity
import dev.fenvanix.client.dialogs.PremiumDialog
import dev.fenvanix.client.singletons.PreferenceHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PremiumDialogTest : AppTest() {

    /**
     * Shows the dialog, idles so its view exists, then clicks activate; home is returned so that
     * callers can read the intents it started.
     */
    private fun activate(): HomeActivity {
        val home = startHome()
        PremiumDialog().show(home.supportFragmentManager, PremiumDialog.TAG)
        idle()
        home.supportFragmentManager.findFragmentByTag(PremiumDialog.TAG)!!.requireView()
            .findViewById<View>(R.id.activate_btn_premium).performClick()
        return home
    }

    @Test
    fun withoutTheKeyAppItOpensTheStore() {
        activate()
        assertEquals("Сначала необходимо купить полную версию!", ShadowToast.getTextOfLatestToast())
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=dev.fenvanix.plus", store.dataString)
    }

    @Test
    fun withTheKeyAppItAsksToSignInAgain() {
        installKeyApp()
        val home = activate()
        val login = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The two starts are read in the order they were queued: first the login screen, then the
        // key app's action.
        assertEquals("dev.fenvanix.plus.TEST", shadowOf(home).nextStartedActivity.action)
        assertNull(PreferenceHelper.session)
    }
}
