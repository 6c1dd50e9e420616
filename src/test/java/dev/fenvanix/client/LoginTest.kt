/*
 * Drives LoginActivity through Robolectric and checks what each sign-in attempt leads to. Good
 * credentials open HomeActivity and finish the form. An empty field or a wrong password keeps the
 * form. Going offline shows NetworkDialog. A captcha that the site demands survives a wrong code
 * and a recreation of the screen. The private extension helpers fill the two TextInputLayouts,
 * press the sign button and look for started activities, while the `site` fake from AppTest is
 * queried for what the server recorded.
 */
package dev.fenvanix.client

import android.content.Intent
import android.view.View
import android.widget.ImageView

import com.google.android.material.textfield.TextInputLayout

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.activities.LoginActivity
import dev.fenvanix.client.dialogs.CaptchaDialog
import dev.fenvanix.client.dialogs.NetworkDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    /**
     * Builds the activity and runs it through setup (create, start, resume) before returning it; a
     * null intent leaves the launch intent to Robolectric.
     */
    private fun start(intent: Intent? = null): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Both fields are set before the click so the click handler reads the new text; `editText!!`
     * assumes each layout wraps an EditText.
     */
    private fun LoginActivity.signIn(login: String, password: String) {
        findViewById<TextInputLayout>(R.id.username_editText_login).editText!!.setText(login)
        findViewById<TextInputLayout>(R.id.password_editText_login).editText!!.setText(password)
        findViewById<android.view.View>(R.id.sign_btn_login).performClick()
    }

    /**
     * `nextStartedActivity` removes the intent it returns, so each check of the condition uses up
     * one queued start.
     */
    private fun LoginActivity.waitForHome() = waitFor("the home screen") {
        shadowOf(this).nextStartedActivity?.component?.className == HomeActivity::class.java.name
    }

    /**
     * The cast is nullable, so while no fragment carries the tag this returns null instead of
     * throwing.
     */
    private fun LoginActivity.captcha(): CaptchaDialog? =
        supportFragmentManager.findFragmentByTag(CaptchaDialog.TAG) as CaptchaDialog?

    @Test
    fun goodCredentialsOpenHome() {
        start().apply {
            signIn("tester", "secret")
            waitForHome()
            assertEquals(true, isFinishing)
        }
    }

    @Test
    fun emptyOrWrongCredentialsStayOnTheForm() {
        val login = start()
        login.signIn("", "secret")
        val username = login.findViewById<TextInputLayout>(R.id.username_editText_login)
        assertEquals("Необходимо заполнить это поле!", username.error)
        // The empty username is stopped by a field error, and the site still does not require a
        // captcha for "tester" afterwards.
        assertEquals(false, site.isCaptchaRequired("tester"))

        login.signIn("tester", "wrong")
        val password = login.findViewById<TextInputLayout>(R.id.password_editText_login)
        // The wrong-password error comes back from the site later, so it is waited for; no
        // activity may have been started by then.
        waitFor("the error") { password.error == "Неверный логин или пароль!" }
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signingInOfflineShowsTheNetworkSheet() {
        val login = start()
        online(false)
        login.signIn("tester", "secret")
        waitFor("the network sheet") { login.supportFragmentManager.findFragmentByTag(NetworkDialog.TAG) is NetworkDialog }
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.progress_bar_login).visibility)
    }

    @Test
    fun captchaRoundTrip() {
        // The controller is kept so that this same activity can be recreated further down.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        var login = controller.get()
        login.signIn("tester", "wrong")
        // One wrong password is enough for the site to require a captcha for this login, so the
        // next attempt opens the captcha dialog.
        waitFor("the wrong password") { site.isCaptchaRequired("tester") }
        login.signIn("tester", "secret")
        // The dialog counts as ready only once its image has a drawable, meaning the picture has
        // loaded.
        waitFor("the captcha") { login.captcha()?.view?.findViewById<ImageView>(R.id.image_captcha)?.drawable != null }

        // The dialog is looked up again on every answer, because after a wrong code or a
        // recreation it may be a different instance.
        fun answer(code: String) {
            val dialog = login.captcha()!!.requireView()
            dialog.findViewById<TextInputLayout>(R.id.captcha_editText).editText!!.setText(code)
            dialog.findViewById<android.view.View>(R.id.sign_captcha).performClick()
        }
        answer("0000")
        // The site answers before the main thread runs again, while the old sheet's removal waits.
        Thread.sleep(1_000)
        waitFor("the wrong-code dialog") {
            login.captcha()?.view?.findViewById<TextInputLayout>(R.id.captcha_editText)?.error == "Неверный код с картинки!"
        }
        waitFor("a new picture") { login.captcha()?.view?.findViewById<ImageView>(R.id.image_captcha)?.drawable != null }
        // Turning the device recreates the screen with the dialog and its wrong-code message.
        controller.recreate()
        login = controller.get()
        waitFor("the recreated dialog") { login.captcha()?.view?.findViewById<ImageView>(R.id.image_captcha)?.drawable != null }
        // Exactly one CaptchaDialog must exist after recreation, so the restored dialog is not
        // joined by a second one.
        assertEquals(1, login.supportFragmentManager.fragments.count { it is CaptchaDialog })
        assertEquals("Неверный код с картинки!", login.captcha()!!.requireView().findViewById<TextInputLayout>(R.id.captcha_editText).error)
        // The code of the latest picture is the one the site accepts, so this answer completes
        // sign-in.
        answer(site.lastCaptchaCode()!!)
        login.waitForHome()
    }

    @Test
    fun storedSessionSkipsTheFormUnlessSigningInAgain() {
        // With a session stored by AppTest, opening the form without an action goes straight to
        // home.
        signIn()
        start().waitForHome()
        // The LOGIN action makes the screen ignore the stored session, so after idling it has
        // started nothing.
        val again = start(Intent(app, LoginActivity::class.java).setAction("dev.fenvanix.client.LOGIN"))
        idle()
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
