/*
 * Signs up a new account from the email and password fields and also reacts to NFC tags. A tag
 * whose text holds the user URL starts a public data request, and a non-null result opens
 * UserDetailsActivity. Sign-up shows a looping loading view, stores the entered credentials, and
 * calls AuthPresenterImpl.signUp. onSignUp then hides the loader and, on success, saves id, token,
 * role and the auth flag before moving to EmailConfirmationActivity. Going back, whether from the
 * toolbar arrow or the system back, always returns to LoginActivity and finishes this screen.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.app.knowme.R
import com.app.knowme.callbacks.CallBacks
import com.app.knowme.getIdFromUrl
import com.app.knowme.helpers.Conts
import com.app.knowme.helpers.NfcModule
import com.app.knowme.helpers.Setting
import com.app.knowme.hideKeyboard
import com.app.knowme.incorrectDataHandle
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.User
import com.app.knowme.models.SignedInUser
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.AuthPresenterImpl
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.AuthListener
import com.app.knowme.presenters.listeners.UserListener
import com.app.knowme.setCustomToolbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_sign_up.*

class SignUpActivity : NfcModule(), UserListener, AuthListener {

    // The id parsed from the latest tag URL. It stays unchanged when a scan has no URL.
    var oldId: String? = null
    // Overwritten on every scan, even with null, before the tag text is checked.
    var tag_id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        mainContainer = container
        supportActionBar.setCustomToolbar(R.layout.toolbar_with_arrow, false)
        initialization(object : CallBacks.NfcCallBack {
            override fun call(id: String?, tagId: String?, text: String?) {
                this@SignUpActivity.tag_id = tagId
                val setting = Setting(this@SignUpActivity)
                // Unlike MedicActivity, the id argument is ignored here, and only a user URL in
                // the text leads to a request.
                if (text != null && text.contains(Conts.USER_URL)) {
                    oldId = getIdFromUrl(text)
                    // getPublicData gets no auth header, only the parsed id and the stored
                    // location.
                    UserPresenterImpl(this@SignUpActivity, this@SignUpActivity).getPublicData(
                        CheckInId(
                            oldId,
                            setting.latitude,
                            setting.longitude
                        )
                    )
                } else incorrectDataHandle(text)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            // Because onBackPressed is overridden below, the toolbar arrow also goes to
            // LoginActivity.
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    fun signUpClick(v: android.view.View) {
        hideKeyboard()
        refresh.visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(this, R.anim.loading)
        // A local counter captured by the listener. It resets with each click because each click
        // builds a new animation and listener.
        var animationCount = 0
        // Play the loading animation three times in a row
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }
            override fun onAnimationEnd(animation: Animation?) {
                // Trace: the first and second ends restart the animation; on the third end the
                // count is 3 and nothing restarts. The view then stays visible until onSignUp
                // hides it.
                animationCount++
                if (animationCount < 3) {
                    refresh.startAnimation(anim)
                }
            }
            override fun onAnimationStart(animation: Animation?) {
            }
        })
        refresh.startAnimation(anim)
        // The credentials are stored before the request is sent. onSignUp later writes login and
        // password again from the fields.
        Setting(this).email = login_et.text.toString()
        Setting(this).password = password_et.text.toString()
        AuthPresenterImpl(this, this).signUp(
            login_et.text.toString(),
            password_et.text.toString()
        )
    }

    override fun onBackPressed() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("restart", true)
        startActivity(intent)
        finish()
    }

    override fun onSignUp(result: Body<SignedInUser>?) {
        // The loader is hidden for every result, but a failed or null result gives no other
        // feedback.
        refresh.visibility = View.GONE
        if (result != null && result.status == "success") {
            // On success, data must be non-null; otherwise this throws, as there is no try here.
            val user = result.data!!
            Setting(this).apply {
                // These values are read from the fields when the response arrives, not when the
                // button was pressed.
                login = login_et.text.toString()
                password = password_et.text.toString()
                id = user.userId
                token = user.token
                role = user.role
                isAuth = true
            }
            startActivity(Intent(this, EmailConfirmationActivity::class.java))
            // Finishing removes sign-up from the back stack, so back from the confirmation screen
            // does not return here.
            finish()
        }
    }

    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        // Only null is checked; the status is not, and both data and user must be non-null or the
        // !! throws.
        if (result == null) return
        val info = result.data!!.user!!
        val intent = Intent(this, UserDetailsActivity::class.java)
        intent.putExtra("data", Gson().toJson(info))
        startActivity(intent)
    }
}
