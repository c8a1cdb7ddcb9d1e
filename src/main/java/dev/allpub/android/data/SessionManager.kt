/*
 * Stores the API key, actor URL and server base URL in private SharedPreferences, and reads or
 * writes them on each property access. init must run first, or requirePrefs throws
 * IllegalStateException. logout clears the key and actor but keeps the base URL.
 */
package dev.allpub.android.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранит API-ключ, URL актора и базовый URL в SharedPreferences.
 */
object SessionManager {
    private const val PREFS_NAME = "allpub_session"
    private const val KEY_API_KEY = "api_key"
    private const val KEY_ACTOR_URL = "actor_url"
    private const val KEY_BASE_URL = "base_url"

    /** Адрес хост-машины из эмулятора Android. */
    const val DEFAULT_BASE_URL = "http://10.0.2.2:8000/"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs == null) {
            // Holding the application context keeps an Activity from being retained.
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    private fun requirePrefs(): SharedPreferences =
        prefs ?: error("SessionManager.init() must be called first")

    var apiKey: String?
        get() = requirePrefs().getString(KEY_API_KEY, null)
        set(value) {
            // apply writes to disk in the background, but the next get already sees the new value;
            // setting null removes the key.
            requirePrefs().edit().putString(KEY_API_KEY, value).apply()
        }

    var actorUrl: String?
        get() = requirePrefs().getString(KEY_ACTOR_URL, null)
        set(value) {
            requirePrefs().edit().putString(KEY_ACTOR_URL, value).apply()
        }

    var baseUrl: String
        get() = requirePrefs().getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
        set(value) {
            val normalized = if (value.endsWith("/")) value else "$value/"
            requirePrefs().edit().putString(KEY_BASE_URL, normalized).apply()
        }

    /**
     * A blank key counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = !apiKey.isNullOrBlank()

    fun logout() {
        requirePrefs().edit().remove(KEY_API_KEY).remove(KEY_ACTOR_URL).apply()
    }
}
