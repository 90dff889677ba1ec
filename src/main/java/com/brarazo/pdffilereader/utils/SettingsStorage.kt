/*
 * Caches one SharedPreferences file named settings and exposes a flag recording that a permission
 * was denied at least once.
 */
package com.brarazo.pdffilereader.utils

import android.content.Context
import android.content.SharedPreferences

class SettingsStorage {

    companion object {
        private var sharedPreferences: SharedPreferences? = null

        /**
         * The first context passed creates the cached instance, and later calls reuse it and
         * ignore their argument.
         */
        fun getInstance(ctx: Context): SharedPreferences {
            if (sharedPreferences == null) {
                sharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            }
            return sharedPreferences!!
        }
    }
}

internal inline val SharedPreferences.isPermissionDeniedOnce get() = getBoolean("is_permission_denied_once", false)
internal fun SharedPreferences.setPermissionDeniedOnce() = edit().putBoolean("is_permission_denied_once", true).apply()
