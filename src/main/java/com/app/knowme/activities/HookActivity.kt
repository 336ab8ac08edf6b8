/*
 * Handles a link opened from outside the app by taking its last path segment as a check-in id and
 * loading that user's data. It uses the authenticated patient request unless the stored role is
 * "fail", in which case it uses the public request. Both requests send the stored location. On
 * success it forwards the user as JSON to UserDetailsActivity and finishes. Otherwise it stops the
 * loading animation and shows an error message.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.app.knowme.R
import com.app.knowme.api.getHeader
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import com.google.gson.Gson

class HookActivity : AppCompatActivity(), UserListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hook)

        findViewById<ImageView>(R.id.refresh).startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading))

        try {
            // Keeps the text after the last slash, so "a/b/42" gives "42". With no slash,
            // lastIndexOf returns -1 and the whole string is kept.
            val data = intent.dataString!!.substring(intent.dataString!!.lastIndexOf("/") + 1)
            val setting = Setting(this)

            if (Setting(this).role != "fail")
                UserPresenterImpl(this, this).getPatientData(getHeader(this), CheckInId(data, setting.latitude, setting.longitude))
            else
                UserPresenterImpl(this, this).getPublicData(CheckInId(data, setting.latitude, setting.longitude))

        } catch (e: Exception) {
            // A missing link or a failed request setup ends in the same error view as a failed
            // load.
            onPatientDataLoaded(null)
        }
    }

    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        try {
            // A null at any level throws here and falls through to the error view.
            val user = result!!.data!!.user!!
            val intent = Intent(this, UserDetailsActivity::class.java)
            intent.putExtra("data", Gson().toJson(user))
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            findViewById<ImageView>(R.id.refresh).clearAnimation()
            findViewById<ImageView>(R.id.refresh).visibility = View.GONE
            findViewById<TextView>(R.id.error_message).visibility = View.VISIBLE
        }
    }
}
