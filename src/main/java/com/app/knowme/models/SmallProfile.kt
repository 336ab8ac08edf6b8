package com.app.knowme.models

import com.google.gson.Gson

/**
 * The profile that a Google or Facebook sign-up starts with, sent as JSON like UserInfo.
 */
class SmallProfile(val name: String?, val surname: String?, val age: Long, val phonenumber: String?, val img: String?) {
    override fun toString(): String = Gson().toJson(this)
}
