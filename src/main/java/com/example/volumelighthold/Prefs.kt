/*
 * Exposes typed properties backed by a private SharedPreferences file, reading storage on every
 * get with a default (feature on, volume up on, volume down off, 350 ms long press) and writing
 * each set asynchronously through apply, so callers see the new value immediately while the disk
 * write happens later.
 */
package com.example.volumelighthold

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("quick_light_prefs", Context.MODE_PRIVATE)

    var featureEnabled: Boolean
        get() = prefs.getBoolean("featureEnabled", true)
        set(value) {
            prefs.edit().putBoolean("featureEnabled", value).apply()
        }

    var longPressMs: Long
        get() = prefs.getLong("longPressMs", 350L)
        set(value) {
            prefs.edit().putLong("longPressMs", value).apply()
        }

    var volumeUpEnabled: Boolean
        get() = prefs.getBoolean("volumeUpEnabled", true)
        set(value) {
            prefs.edit().putBoolean("volumeUpEnabled", value).apply()
        }

    var volumeDownEnabled: Boolean
        get() = prefs.getBoolean("volumeDownEnabled", false)
        set(value) {
            prefs.edit().putBoolean("volumeDownEnabled", value).apply()
        }
}
