package dev.fenvanix.client.androidtv.activities

import dev.fenvanix.client.activities.LoginActivity

/**
 * The TV launcher's sign-in screen: the phone's, which opens HomeTVActivity in TV mode.
 */
class LoginTVActivity : LoginActivity()
