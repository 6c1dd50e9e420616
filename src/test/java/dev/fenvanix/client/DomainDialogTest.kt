/*
 * Drives the domain settings dialog from the home screen. Three inputs are rejected, each seen
 * through its toast, and then the restore button is tried.
 */
package dev.fenvanix.client

import android.view.View

import com.google.android.material.textfield.TextInputLayout

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.dialogs.DomainSettingsDialog
import dev.fenvanix.client.singletons.GlobalVariables

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DomainDialogTest : AppTest() {

    @Test
    fun checksTheDomainBeforeSavingIt() {
        val home = startHome()
        DomainSettingsDialog().show(home.supportFragmentManager, DomainSettingsDialog.TAG)
        idle()
        val view = (home.supportFragmentManager.findFragmentByTag(DomainSettingsDialog.TAG) as DomainSettingsDialog).requireView()
        val field = view.findViewById<TextInputLayout>(R.id.editText_domain_settings).editText!!
        assertEquals(GlobalVariables.MAIN_URL.replace("https://", ""), field.text.toString())

        // Each call sets the text, taps OK and waits for that exact toast, since the check may
        // answer off the main thread.
        fun ok(url: String, toast: String) {
            field.setText(url)
            view.findViewById<View>(R.id.ok_domain_settings).performClick()
            waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
        }
        ok("", "Необходимо заполнить это поле!")
        ok("example.org", "Неправильная ссылка!")
        ok("www.fenvanix.invalid", "Этот домен заблокирован!")
        // None of the three inputs was saved, so MAIN_URL still points at the SiteStub server.
        assertEquals(site.baseUrl, GlobalVariables.MAIN_URL)

        // Restore fills in a fixed domain, and only the field's text is checked here.
        view.findViewById<View>(R.id.btn_restore_domain_settings).performClick()
        assertEquals("www.fenvanix.uno", field.text.toString())
    }
}
