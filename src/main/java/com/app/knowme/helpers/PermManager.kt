/*
 * Keeps per-id yes/no flags in the "setting" preferences file, the same file Setting uses, so
 * Setting.logout also clears them.
 */
package com.app.knowme.helpers

import android.content.Context
import android.content.SharedPreferences

class PermManager(val context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)

    fun isHavePerm(id: String?): Boolean {
        return pref.getBoolean(id, false)
    }

    fun addPerm(id: String?) {
        pref.edit().putBoolean(id, true).apply()
    }

    fun cancelPerm(id: String?) {
        pref.edit().putBoolean(id, false).apply()
    }
}
