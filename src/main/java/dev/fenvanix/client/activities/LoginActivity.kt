/*
 * Signs the user in, or goes straight to the home screen. In onCreate, a stored session leads to
 * openHome unless the activity was started with the re-login action. Otherwise the form is built
 * and two LiveData observers drive it. The view model's code decides between opening home, marking
 * the password, showing the captcha dialog and showing a toast. The app's network flag hides the
 * spinner and shows the network sheet when the device is offline. The sign-in button calls
 * model.login only when both fields are filled, and shows the spinner until a code or an offline
 * signal comes back.
 */
package dev.fenvanix.client.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import dev.fenvanix.client.R
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.AUTH_CAPTCHA_REQUIRED
import dev.fenvanix.client.api.AUTH_SUCCESS
import dev.fenvanix.client.api.AUTH_WRONG_CAPTCHA
import dev.fenvanix.client.api.AUTH_WRONG_CREDENTIALS
import dev.fenvanix.client.dialogs.CaptchaDialog
import dev.fenvanix.client.dialogs.NetworkDialog
import dev.fenvanix.client.models.LoginViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager

/**
 * The launcher. With a stored session it opens the home screen at once, unless it was started
 * with the "dev.fenvanix.client.LOGIN" action to sign in again.
 */
open class LoginActivity : AppCompatActivity() {

    /**
     * viewModels() scopes the model to this activity, so the same instance survives configuration
     * changes such as a rotation.
     */
    private val model: LoginViewModel by viewModels()

    /**
     * There is one sheet per activity instance; the isAdded check below keeps it from being shown
     * twice when offline is reported again.
     */
    private val dialog = NetworkDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The early return skips setContentView, so none of the views or observers below are set
        // up. An empty session string counts as no session.
        if (intent.action != "dev.fenvanix.client.LOGIN" && !PreferenceHelper.session.isNullOrEmpty()) {
            openHome()
            return
        }
        setContentView(R.layout.activity_login)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar_login)
        val username = findViewById<TextInputLayout>(R.id.username_editText_login)
        val password = findViewById<TextInputLayout>(R.id.password_editText_login)

        // Every code, the unknown ones included, hides the spinner first.
        model.error.observe(this, Observer { code ->
            progressBar.visibility = View.INVISIBLE
            when (code) {
                AUTH_SUCCESS -> openHome()
                AUTH_WRONG_CREDENTIALS -> password.error = "Неверный логин или пароль!"
                // A recreated screen gets the last code again, next to the dialog it restored.
                AUTH_CAPTCHA_REQUIRED, AUTH_WRONG_CAPTCHA -> if (supportFragmentManager.findFragmentByTag(CaptchaDialog.TAG) == null)
                    CaptchaDialog(code == AUTH_WRONG_CAPTCHA).show(supportFragmentManager, CaptchaDialog.TAG)
                else -> SessionManager.appInstance.makeToast("Не удалось войти, попробуйте позже!")
            }
        })

        // Offline, the model sends nothing: the spinner is hidden and the network sheet shown.
        SessionManager.appInstance.network.observe(this, Observer {
            // Only a false value acts; coming back online leaves the spinner and the sheet as they
            // are.
            if (!it) {
                progressBar.visibility = View.INVISIBLE
                if (!dialog.isAdded) dialog.show(supportFragmentManager, NetworkDialog.TAG)
            }
        })

        findViewById<MaterialButton>(R.id.sign_btn_login).setOnClickListener {
            // Errors from the previous attempt are cleared before the fields are checked again.
            username.error = null
            password.error = null
            val login = username.editText?.text.toString()
            val pass = password.editText?.text.toString()
            // An empty field is marked and nothing is sent.
            if (login.isEmpty()) username.error = "Необходимо заполнить это поле!"
            if (pass.isEmpty()) password.error = "Необходимо заполнить это поле!"
            if (login.isNotEmpty() && pass.isNotEmpty()) {
                progressBar.visibility = View.VISIBLE
                model.login(login, pass)
            }
        }
    }

    private fun openHome() {
        // The target follows the stored TV-mode preference, not the activity class that launched
        // this code.
        val home = if (GlobalVariables.isAndroidTV()) HomeTVActivity::class.java else HomeActivity::class.java
        startActivity(Intent(this, home))
        // finish takes the login screen off the back stack, so Back from the home screen does not
        // return here.
        finish()
    }
}
