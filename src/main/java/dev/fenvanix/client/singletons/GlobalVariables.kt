package dev.fenvanix.client.singletons

/**
 * The site's addresses, all derived from the domain PreferenceHelper stores, and the checks the
 * screens ask about the account and the device.
 */
object GlobalVariables {

    /** The key app whose presence unlocks the premium features. */
    private const val KEY_PACKAGE = "dev.fenvanix.plus"

    val MAIN_URL_DEFAULT: String get() = PreferenceHelper.getDomainDefault()
    val MAIN_URL: String get() = PreferenceHelper.getDomain()
    val BACKEND_URL: String get() = "$MAIN_URL/backend/"
    val NEW_SERIES_URL: String get() = "$MAIN_URL/new/"
    val NEW_SERIES_FAVORITES_URL: String get() = "$MAIN_URL/new/my/"
    val NEWS_LIST_URL: String get() = "$MAIN_URL/news/"
    val MY_PROFILE_URL: String get() = "$MAIN_URL/profile/"
    val CAPTCHA_URL: String get() = "$MAIN_URL/captcha/"
    val SCHEDULE_URL: String get() = "$MAIN_URL/schedule/"
    val TORRENTS_URL: String get() = "$MAIN_URL/torrents/"

    /** The video balancer's search API; a run points it at a balancer on this machine. */
    var HDVB_API_URL = "https://hdvb.fenvanix.uno/api/videos.json"

    fun isPremium(): Boolean = SessionManager.appInstance.isPackageInstalled(KEY_PACKAGE)

    fun isAndroidTV(): Boolean = PreferenceHelper.getTVMode()
}
