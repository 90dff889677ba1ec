@file:JvmName("SettingsStorageKt")

package com.brarazo.pdffilereader.utils

import android.content.SharedPreferences

internal inline val SharedPreferences.isPermissionDeniedOnce get() = getBoolean("is_permission_denied_once", false)
/**
 * apply() writes in the background and returns immediately.
 */
internal fun SharedPreferences.setPermissionDeniedOnce() = edit().putBoolean("is_permission_denied_once", true).apply()
