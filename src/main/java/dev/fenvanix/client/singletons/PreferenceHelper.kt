package dev.fenvanix.client.singletons

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/**
 * The app's stored state in the SharedPreferences "prefs"; the notification interval is read from
 * the settings screen's own preferences, where its ListPreference saves it.
 */
object PreferenceHelper {

    private const val DOMAIN_DEFAULT = "https://www.fenvanix.uno"

    private lateinit var prefs: SharedPreferences
    private lateinit var settings: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        settings = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /** The site's cookies, stored as "name=value" entries. */
    var cookies: Map<String, String>
        get() = prefs.getStringSet("cookies", emptySet())!!
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        set(value) = prefs.edit()
            .putStringSet("cookies", value.map { "${it.key}=${it.value}" }.toSet()).apply()

    /** The key the site's POST requests carry; null until signed in. */
    var session: String?
        get() = prefs.getString("session", null)
        set(value) = prefs.edit().putString("session", value).apply()

    val firstLaunch: Boolean get() = prefs.getBoolean("first_launch", true)

    fun setFirstLaunch() = prefs.edit().putBoolean("first_launch", false).apply()

    /** 1: every new episode, 2: the favourites' ones, 3: none. */
    val notifySettings: Int get() = settings.getString("notify_settings", "1")!!.toInt()

    /** The newest series name and episode already notified about. */
    fun getNotifyPref(): Pair<String, String> =
        Pair(prefs.getString("name", "")!!, prefs.getString("episode", "")!!)

    fun setNotifyPref(name: String, episode: String) =
        prefs.edit().putString("name", name).putString("episode", episode).apply()

    /** The catalogue's default sort and category ids. */
    val sortPref: Pair<Int, Int> get() = Pair(prefs.getInt("sort", 3), prefs.getInt("category", 0))

    fun setSortPref(sort: Int, category: Int) =
        prefs.edit().putInt("sort", sort).putInt("category", category).apply()

    fun getNickname(): String = prefs.getString("nickname", "")!!

    fun setNickname(nickname: String) = prefs.edit().putString("nickname", nickname).apply()

    fun getTVMode(): Boolean = prefs.getBoolean("tv_mode", SessionManager.appInstance.isAndroidTV())

    fun setTVMode(tvMode: Boolean) = prefs.edit().putBoolean("tv_mode", tvMode).apply()

    fun getDomain(): String = prefs.getString("domain", null) ?: getDomainDefault()

    fun setDomain(url: String) = prefs.edit().putString("domain", url).apply()

    fun getDomainDefault(): String = prefs.getString("domain_default", DOMAIN_DEFAULT)!!

    fun setDomainDefault(url: String) = prefs.edit().putString("domain_default", url).apply()

    /** Forgets the account: its cookies, session and nickname. */
    fun clean() = prefs.edit().remove("cookies").remove("session").remove("nickname").apply()
}
