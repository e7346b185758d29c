package com.lanredor.moneyoceanfx

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class ATraderApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        @Suppress("DEPRECATION")
        prefs = Prefs(PreferenceManager.getDefaultSharedPreferences(this))
    }

    companion object {
        lateinit var appContext: Context
        lateinit var prefs: Prefs
    }
}

/**
 * The app's SharedPreferences. pull returns the stored value of the key, or the default when none
 * is stored.
 */
class Prefs(private val preferences: SharedPreferences) {
    @Suppress("UNCHECKED_CAST")
    fun <T> pull(key: String, default: T): T = preferences.all[key] as T? ?: default
}
