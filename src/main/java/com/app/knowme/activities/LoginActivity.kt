/*
 * Runs the login screen: sign-in with a login and password, sign-in through Facebook or Google,
 * password-reset requests, and NFC tag scans that open a user's public details. For password
 * sign-in, signInClick checks the fields and calls AuthPresenterImpl.signIn; the reply arrives in
 * onSignIn, which saves the session in Setting and passes the role to inRole to pick the next
 * screen. onResume calls inRole too, so a saved session skips the form. An NFC scan goes through
 * the callback given to initialization, then UserPresenterImpl, then onPatientDataLoaded. Facebook
 * and Google results come back through onActivityResult, which hands them to whichever helper was
 * started.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import com.app.knowme.R
import com.app.knowme.api.services.AuthUser
import com.app.knowme.callbacks.CallBacks
import com.app.knowme.getIdFromUrl
import com.app.knowme.hideKeyboard
import com.app.knowme.helpers.Conts
import com.app.knowme.helpers.NfcModule
import com.app.knowme.helpers.Setting
import com.app.knowme.helpers.sign.FacebookAuth
import com.app.knowme.helpers.sign.GoogleAuth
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
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : NfcModule(), AuthListener, UserListener {
    // Each helper is kept so onActivityResult can pass the sign-in result back to it; it stays
    // null until its button is tapped.
    private var googleAuth: GoogleAuth? = null
    private var facebookAuth: FacebookAuth? = null
    // Lazy because Setting is built from this activity, which can only be used as a context once
    // it exists.
    private val setting: Setting by lazy {
        Setting(this)
    }

    // oldId holds the id parsed from the last scanned user URL; tag_id holds the tag id from the
    // same scan.
    var oldId: String? = null
    var tag_id: String? = null

    override fun onResume() {
        super.onResume()
        // A saved session goes straight to its screen on every resume; a null role is treated as
        // "", the regular-user case.
        if (setting.isAuth) inRole(setting.role ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        mainContainer = container
        supportActionBar.setCustomToolbar(R.layout.toolbar, false)

        // The Facebook SDK is set up unless the launching intent carries "restart" = true.
        if (!intent.getBooleanExtra("restart", false)) {

            FacebookSdk.sdkInitialize(applicationContext)
            AppEventsLogger.activateApp(application)
        }

        initialization(object : CallBacks.NfcCallBack {
            override fun call(id: String?, tagId: String?, url: String?) {
                tag_id = tagId

                // Only URLs containing Conts.USER_URL are looked up; any other URL, including
                // null, goes to incorrectDataHandle.
                if (url != null && url.contains(Conts.USER_URL)) {
                    oldId = getIdFromUrl(url)
                    // This activity is the UserListener, so the reply arrives in
                    // onPatientDataLoaded.
                    UserPresenterImpl(this@LoginActivity, this@LoginActivity)
                            .getPublicData(CheckInId(oldId, setting.latitude, setting.longitude))
                } else incorrectDataHandle(url)
            }
        })

    }



    private fun inRole(role: String) {
        // "fail" returns at once: nothing starts, and the activity is not finished.
        if (role == "fail") return
        try {

            when (role) {
                "admin" -> {
                    this.startActivity(Intent(this, AdminActivity::class.java))
                }
                "foreman" -> {
                    this.startActivity(Intent(this, TaskmasterActivity::class.java))
                }
                "medic" -> {
                    this.startActivity(Intent(this, MedicActivity::class.java))
                }
                "" -> {
                    // An empty role means a regular user, who reaches the main screen only once
                    // the email is confirmed; otherwise the confirmation screen opens with
                    // isFromLogin set.
                    if(Setting(this).isConfirmed)
                        this.startActivity(Intent(this, MainUserActivity::class.java))
                    else {
                        val intent = Intent(this, EmailConfirmationActivity::class.java)
                        intent.putExtra("isFromLogin", true)
                        startActivity(intent)
                    }
                }
            }

            // Named roles get a message, e.g. "medic" shows "You sign in as medic"; regular users
            // see none.
            if (role.isNotEmpty()) {
                Snackbar.make(container, "You sign in as " + role, Snackbar.LENGTH_SHORT).show()
            }
            // Finishing removes the login screen from the back stack, so Back does not return to
            // it.
            finish()
        } catch (e: Exception) {
            // If anything above throws, the login screen stays open and shows the incorrect-data
            // message.
            Snackbar.make(container, R.string.incorrect_data_login, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun signInClick(v: View) {
        hideKeyboard()


        setting.logout()
        val login = login_et.text.toString()
        val password = password_et.text.toString()
        setting.password = password_et.text.toString()

        // The blank check removes only spaces, so "   " gives length 0 and counts as empty. The
        // login field is checked first, so at most one error shows at a time.
        if (login.replace(" ", "").length == 0) {
            login_et.error = getString(R.string.empty_field)
        } else
            if (password.replace(" ", "").length == 0) {
                password_et.error = getString(R.string.empty_field)
            } else {
                // The spinner replaces the reset-password link until onSignIn or stopAnimation
                // hides it again.
                refresh.visibility = View.VISIBLE
                getPassword_tv.visibility = View.GONE
                val animZoomIn = AnimationUtils.loadAnimation(this, R.anim.loading)
                refresh.startAnimation(animZoomIn)
                AuthPresenterImpl(this, this).signIn(AuthUser(login, password))
            }
    }

    override fun onSignIn(result: Body<SignedInUser>?) {
        refresh.visibility = View.GONE
        refresh.clearAnimation()
        getPassword_tv.visibility = View.VISIBLE
        // The "email not verified" message is checked before the status. The typed login is saved
        // as the email and the confirmation screen opens, but the login screen stays open.
        if (result?.message == "email not verified") {
            setting.email = login_et.text.toString()
            startActivity(Intent(this, EmailConfirmationActivity::class.java).also {
                it.putExtra("isFromLogin", true)
            })
            return
        }
        if (result == null || result.status != "success") {
            // A null result or any status other than "success" shows the server message, or the
            // generic error when there is none.
            Snackbar.make(container, result?.message ?: getString(R.string.error), Snackbar.LENGTH_SHORT).show()
        } else {
            if (result.status == "success") {
                // On success, data is asserted non-null; a null payload would throw here.
                val response = result.data!!
                setting.isConfirmed = true
                setting.login = login_et.text.toString()
                setting.email = login_et.text.toString()
                setting.password = password_et.text.toString()
                setting.id = response.userId
                setting.token = response.token
                setting.role = response.role
                setting.isAuth = true


                inRole(response.role ?: "")
            }
        }
    }

    fun toSignUp(v: View) {
        startActivity(Intent(this, SignUpActivity::class.java))
        finish()
    }

    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        // A null result is ignored. A missing data or user throws, is caught, and shows the error
        // message. Otherwise the user is sent to the details screen as Gson JSON under "data".
        result ?: return
        try {
            val user = result.data!!.user!!
            startActivity(Intent(this, UserDetailsActivity::class.java)
                    .also {
                        it.putExtra("data", Gson().toJson(user))
                    })
        } catch (e: Exception) {
            Snackbar.make(container, R.string.error, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun signByFB(v: View) {
        refresh.visibility = View.VISIBLE
        getPassword_tv.visibility = View.GONE
        val animZoomIn = AnimationUtils.loadAnimation(this, R.anim.loading)
        refresh.startAnimation(animZoomIn)
        // A new helper is made on each tap and replaces any earlier one.
        facebookAuth = FacebookAuth(this, container)
        facebookAuth?.start()
    }

    fun signByGoogle(v: View) {
        refresh.visibility = View.VISIBLE
        getPassword_tv.visibility = View.GONE
        val animZoomIn = AnimationUtils.loadAnimation(this, R.anim.loading)
        refresh.startAnimation(animZoomIn)
        googleAuth = GoogleAuth(this, container)
        googleAuth?.start()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Facebook results take priority while the Facebook helper exists and reports isFB.
        // Otherwise only GoogleAuth.SIGN_IN_RC is handled, by reading the Google account task from
        // the returned intent.
        if (facebookAuth != null && facebookAuth!!.isFB)
            facebookAuth?.callbackManager?.onActivityResult(requestCode, resultCode, data)
        else if (requestCode == GoogleAuth.SIGN_IN_RC) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (googleAuth != null)
                googleAuth?.handleSignInResult(task)
        }
    }

    fun sendForgetPassword(v: View) {
        if (login_et.text.toString().replace(" ", "").length > 0) {
            AuthPresenterImpl(this, this).sendResetPasswordEmail(login_et.text.toString())
            // "Email sent" shows as soon as the request is made, without waiting for the server.
            Snackbar.make(container, R.string.email_sent, Snackbar.LENGTH_SHORT).show()
        } else login_et.error = getString(R.string.empty_field)
    }

    // Undoes the loading state that the sign-in buttons set.
    fun stopAnimation() {
        refresh.visibility = View.GONE
        refresh.clearAnimation()
        getPassword_tv.visibility = View.VISIBLE
    }

}
