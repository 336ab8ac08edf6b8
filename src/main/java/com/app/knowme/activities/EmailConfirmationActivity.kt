/*
 * Verifies the signed-in email address with a code the user types in, and offers to resend the
 * code after a 59-second countdown. A background thread ticks a main-thread Handler once a second
 * while the shared time field counts down. The typed code goes to AuthPresenterImpl, and its
 * answers come back through the AuthListener callbacks. When the code is accepted, a user who came
 * from login goes straight to MainUserActivity. Anyone else is first signed in with the stored
 * email and password. Going back at any point logs out and returns to LoginActivity.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.app.knowme.R
import com.app.knowme.Try
import com.app.knowme.api.services.AuthUser
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.Stub
import com.app.knowme.models.SignedInUser
import com.app.knowme.presenters.controllers.AuthPresenterImpl
import com.app.knowme.presenters.listeners.AuthListener
import com.app.knowme.setCustomToolbar
import com.google.android.material.snackbar.Snackbar

class EmailConfirmationActivity : AppCompatActivity(R.layout.activity_email_confirmation), AuthListener {

    private val authPresenter by lazy { AuthPresenterImpl(this, this) }
    private val setting by lazy { Setting(this) }
    /**
     * Seconds left before resending is allowed. Each tick lowers it, and after zero it rests at
     * -1, which matches no branch, so the views stop changing until sendEmail resets it.
     */
    var time = 59

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar.setCustomToolbar(R.layout.toolbar_with_arrow)

        // Only a user arriving from login gets a code sent automatically; the other path expects
        // one was already sent.
        if (intent.getBooleanExtra("isFromLogin", false)) {
            authPresenter.sendVerificationEmail(setting.email ?: "")
        }

        // Counts down the resend timer once per tick and shows the resend link when it reaches zero
        val handler = Handler { message ->
            Try {
                when {
                    time == 0 -> {
                        findViewById<LinearLayout>(R.id.time_ll).visibility = View.GONE
                        findViewById<TextView>(R.id.send_tv).visibility = View.VISIBLE
                        // Moves past zero to -1 so the next tick does not hide and show the views
                        // again.
                        time--
                    }
                    time > 0 -> {
                        // Pads single digits, so 7 shows as "0:07" and 12 as "0:12".
                        findViewById<TextView>(R.id.timer_tv).text = "0:${if(time<10) "0" else ""}$time"
                        time--
                    }
                }

            }
            true
        }

        // Sends a tick every second until the activity is destroyed. The Handler was built on the
        // main thread, so its callback updates the views there.
        Thread(Runnable {
            while (!isDestroyed) {
                Thread.sleep(1000)
                handler.sendEmptyMessage(0)
            }
        }).start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    fun toCheck(v: View) {
        Try {
            // Spaces are stripped only for the emptiness check; the code is sent as typed, spaces
            // included.
            if (findViewById<EditText>(R.id.code_et).text.toString().replace(" ", "").isEmpty()) {
                findViewById<EditText>(R.id.code_et).error = getString(R.string.empty_field)
            } else {
                authPresenter.sendConfirmCode(setting.email ?: "", findViewById<EditText>(R.id.code_et).text.toString())
            }
        }
    }

    fun sendEmail(v: View) {
        Try {
            authPresenter.sendVerificationEmail(setting.email ?: "")

            // The ticking thread never stops, so raising time back to 59 is enough to restart the
            // countdown.
            time = 59
            findViewById<LinearLayout>(R.id.time_ll).visibility = View.VISIBLE
            findViewById<TextView>(R.id.send_tv).visibility = View.GONE
        }
    }

    override fun onConfirmEmailSent(result: Body<Stub>?) {
        if (result == null) {
            // A null reply to a send sets time to 1, so the next tick shows "0:01" and the one
            // after shows the resend link.
            time = 1
        }
    }

    override fun onConfirmEmail(result: Body<Stub>?) {
        if (result?.status == "success") {
            Snackbar.make(findViewById(R.id.container), R.string.email_was_confirm, Snackbar.LENGTH_SHORT).show()
            setting.isConfirmed = true

            // The sign-in branch reports through onSignIn, which opens the main screen itself.
            if (intent.getBooleanExtra("isFromLogin", false)) {
                val intent = Intent(this, MainUserActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                authPresenter.signIn(AuthUser(setting.email, setting.password))
            }
        }

        // A null result is also reported as an invalid code.
        if (result?.status != "success") {
            Snackbar.make(findViewById(R.id.container), R.string.invalid_code, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onSignIn(result: Body<SignedInUser>?) {
        try {
            if (result?.status != "success") {
                // A null result makes result!! throw; the catch then treats it like any other
                // failure.
                Snackbar.make(findViewById(R.id.container), result!!.message, Snackbar.LENGTH_SHORT).show()
            } else {
                val user = result.data!!
                setting.isConfirmed = true
                setting.id = user.userId
                setting.token = user.token
                setting.role = user.role
                setting.isAuth = true

                val intent = Intent(this, MainUserActivity::class.java)
                startActivity(intent)
                finish()
            }
        } catch (ex: Exception) {
            // Any failure, including a missing data payload, logs out through onBackPressed.
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Clears stored session data before returning, and the restart extra is passed on to
        // LoginActivity.
        setting.logout()
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("restart", true)
        startActivity(intent)
        finish()
    }
}
