/*
 * Exposes the private "setting" preferences file as typed properties for login state, profile
 * data, location and a medical history list. Every getter reads the file again and every setter
 * writes at once with apply, so the object caches nothing. role and token return "fail" while
 * isAuth is false, so isAuth must be stored before those values mean anything.
 */
package com.app.knowme.helpers

import android.content.Context
import android.content.SharedPreferences

import com.app.knowme.models.UserInfo
import com.google.gson.Gson

import java.util.LinkedHashSet

class Setting(val context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)

    var login: String?
        get() = pref.getString("login", "")
        set(value) = pref.edit().putString("login", value).apply()

    var password: String?
        get() = pref.getString("password", "")
        set(value) = pref.edit().putString("password", value).apply()

    var isAuth: Boolean
        get() = pref.getBoolean("is_auth", false)
        set(value) = pref.edit().putBoolean("is_auth", value).apply()

    /**
     * Gives "fail" while logged out, and "" when logged in but no role was saved.
     */
    var role: String?
        get() = if (isAuth)
            pref.getString("role", "")
        else
            "fail"
        set(value) = pref.edit().putString("role", value).apply()

    var id: String?
        get() = pref.getString("id", "0")
        set(value) = pref.edit().putString("id", value).apply()

    /**
     * Gives "fail" while logged out, and "0" when logged in but no token was saved.
     */
    var token: String?
        get() = if (isAuth)
            pref.getString("token", "0")
        else
            "fail"
        set(value) = pref.edit().putString("token", value).apply()

    private var name: String?
        get() = pref.getString("name", "")
        set(value) = pref.edit().putString("name", value).apply()

    private var blood: String?
        get() = pref.getString("blood", "")
        set(value) = pref.edit().putString("blood", value).apply()

    private var lastName: String?
        get() = pref.getString("last_name", "")
        set(value) = pref.edit().putString("last_name", value).apply()

    private var age: Long
        get() = pref.getLong("second_name", 0)
        set(value) = pref.edit().putLong("surname", value).apply()

    var avatar: String?
        get() = pref.getString("avatar", "")
        set(value) = pref.edit().putString("avatar", value).apply()

    /**
     * With no stored location the getter gives an empty list and this is null; "12.5;40.1" gives
     * "12.5".
     */
    val latitude: String?
        get() {
            return location?.firstOrNull()
        }

    /**
     * Takes the last element, so "12.5;40.1" gives "40.1", while a single stored value gives the
     * same text as latitude.
     */
    val longitude: String?
        get() {
            return location?.lastOrNull()
        }

    // Latitude, then longitude: kept as one text, since a stored set keeps no order.
    var location: List<String>?
        get() = pref.getString("location", null)?.split(";") ?: listOf()
        set(value) = pref.edit().putString("location", value?.joinToString(";")).apply()



    var isProVersion: Boolean
        get() = pref.getBoolean("pro", false)
        set(value) = pref.edit().putBoolean("pro", value).apply()

    var isConfirmed: Boolean
    get() = pref.getBoolean("isConfirmed", false)
        set(value) = pref.edit().putBoolean("isConfirmed", value).apply()

    var medicHistory: Set<String>?
    get() = pref.getStringSet("medic", mutableSetOf())
        set(value) = pref.edit().putStringSet("medic", value).apply()

    var email: String?
        get() = pref.getString("email", "")
        set(value) = pref.edit().putString("email", value).apply()

    /**
     * Stored as Gson JSON text and parsed again on every read, so changes to a returned object are
     * not kept until it is assigned back.
     */
    var profile: UserInfo
        get() = Gson().fromJson(pref.getString("profile", null), UserInfo::class.java)
        set(value) = pref.edit().putString("profile", Gson().toJson(value)).apply()

    var tmpAvatar: String?
    get() = pref.getString("tmp_avatar", null)
        set(value) = pref.edit().putString("tmp_avatar", value).apply()

    /**
     * Stores an empty set instead of removing the key, so later reads give an empty set.
     */
    fun clearHistory() {
        medicHistory = setOf<String>()
    }

    /**
     * Each entry is the user's JSON, then "#", then the id; adding the exact same pair again
     * leaves the set unchanged.
     */
    fun addHistory(userInfo: UserInfo, id: String) {
        // Copy so SharedPreferences sees a changed set and persists it
        val newSet = LinkedHashSet(medicHistory!!)
        newSet.add(Gson().toJson(userInfo) + "#" + id)
        medicHistory = newSet
    }

    /**
     * Clears every key in the file, including the flags PermManager writes there.
     */
    fun logout() {
        pref.edit().clear().apply()
    }
}
