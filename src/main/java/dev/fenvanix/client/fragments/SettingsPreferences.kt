/*
 * Builds the settings screen from an XML preference resource and links each preference, found by
 * key, to its action: notification choice, sign-out, server domain, forum link, TV-style interface
 * switch and premium offer. Actions that leave the screen go through exitAccount or intentHome.
 * Each of these starts a new activity, chosen by device type or TV mode, and finishes the current
 * one. A notification choice is saved through SessionManager. It also fetches the newest series on
 * a background coroutine, so PreferenceHelper records the latest name and episode.
 */
package dev.fenvanix.client.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Base64

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import dev.fenvanix.client.R
import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.activities.LoginActivity
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.androidtv.activities.LoginTVActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.DomainSettingsDialog
import dev.fenvanix.client.dialogs.PremiumDialog
import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsPreferences : PreferenceFragmentCompat() {

    /**
     * Stored preferences are cleared first, then the login screen for the current device type
     * opens. The home activity that holds the settings is finished so Back cannot return to it.
     */
    private fun exitAccount() {
        PreferenceHelper.clean()
        val intent: Intent
        if (SessionManager.appInstance.isAndroidTV()) {
            intent = Intent(activity, LoginTVActivity::class.java)
        } else {
            intent = Intent(activity, LoginActivity::class.java)
        }
        intent.action = "dev.fenvanix.client.LOGIN"
        startActivity(intent)
        activity?.finish()
    }

    /**
     * Restarts the home screen so a changed interface mode takes effect. GlobalVariables decides
     * between the TV and phone home activity. Finishing the current activity keeps Back from
     * returning to the old layout.
     */
    private fun intentHome() {
        if (GlobalVariables.isAndroidTV()) {
            startActivity(Intent(activity, HomeTVActivity::class.java))
        } else {
            startActivity(Intent(activity, HomeActivity::class.java))
        }
        activity?.finish()
    }

    private fun setNotifyPref(value: Int) {
        // Runs on Dispatchers.IO in the fragment's lifecycle scope, so the call is cancelled if
        // the fragment is destroyed. Choice 1 fetches with argument 1, choice 2 adds the true
        // flag, and any other choice fetches nothing.
        lifecycleScope.launch(Dispatchers.IO) {
            val seriesList: List<NewSeriesItem>? = when (value) {
                1 -> FenvaNixAPI().getNewSeriesList(1)
                2 -> FenvaNixAPI().getNewSeriesList(1, true)
                else -> null
            }
            // A null or empty result stores nothing. Otherwise only the first item's name and
            // episode are saved.
            if (!seriesList.isNullOrEmpty()) PreferenceHelper.setNotifyPref(seriesList[0].name, seriesList[0].episode)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
        val activity: AppCompatActivity = activity as AppCompatActivity
        val exitPref: Preference? = findPreference("exit_settings")
        val notifyPref: ListPreference? = findPreference("notify_settings")
        val domainPref: Preference? = findPreference("domain_settings")
        val forumPref: Preference? = findPreference("forum_settings")
        val premiumPref: Preference? = findPreference("premium_settings")
        val uiPref: SwitchPreference? = findPreference("ui_settings")

        //notify
        notifyPref?.summary = notifyPref?.entries?.get((notifyPref.value.toInt() - 1))
        notifyPref?.setOnPreferenceChangeListener { _, newValue: Any ->
            val alarm = newValue.toString().toInt()
            notifyPref.summary = notifyPref.entries?.get(alarm - 1)
            SessionManager.appInstance.setAlarmNotify(alarm)
            setNotifyPref(alarm)
            true
        }

        //exit
        exitPref?.setOnPreferenceClickListener {
            exitAccount()
            true
        }

        //domain
        domainPref?.setOnPreferenceClickListener {
            DomainSettingsDialog().show(activity.supportFragmentManager, "DomainSettingsDialog")
            true
        }

        //forum
        forumPref?.setOnPreferenceClickListener {
            SessionManager.appInstance.intentURL(
                    String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT))
            )
            true
        }

        //UI
        uiPref?.isChecked = PreferenceHelper.getTVMode()
        // newValue is the switch's new checked state. It is saved before intentHome so the
        // restarted home screen reads the new mode.
        uiPref?.setOnPreferenceChangeListener { _, newValue: Any ->
            PreferenceHelper.setTVMode(newValue as Boolean)
            intentHome()
            true
        }

        //premium
        premiumPref?.isVisible = !GlobalVariables.isPremium()
        premiumPref?.setOnPreferenceClickListener {
            PremiumDialog().show(activity.supportFragmentManager, "PremiumDialog")
            true
        }
    }
}
