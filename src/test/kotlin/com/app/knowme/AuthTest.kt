/*
 * Drives sign-in, sign-up with email confirmation, password reset, and Google and Facebook sign-in
 * through the real screens. Each test checks which role screen opens and what Setting keeps
 * afterwards. Every test makes fresh accounts on the server from stubs, with unique emails from
 * AppTest. Answers are awaited through waitFor or started, because replies arrive on the main
 * looper.
 */
package com.app.knowme

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.app.knowme.activities.EmailConfirmationActivity
import com.app.knowme.activities.LoginActivity
import com.app.knowme.activities.SignUpActivity
import com.app.knowme.helpers.sign.FacebookAuth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthTest : AppTest() {

    @Test
    fun signInOpensTheScreenOfTheRoleAndKeepsTheSession() {
        // A medic account must land on MedicActivity and leave its id, role, auth flag and a
        // non-empty token in Setting.
        val account = server.addAccount(email(), "secret", "medic")
        assertEquals("MedicActivity", signIn(account))
        assertEquals(account.id, setting.id)
        assertEquals("medic", setting.role)
        assertTrue(setting.isAuth)
        assertTrue(setting.token!!.isNotEmpty())
        // signedIn checks the other roles, each with a new account: an empty role gives
        // MainUserActivity, admin gives AdminActivity, and foreman gives TaskmasterActivity.
        signedIn("")
        signedIn("admin")
        signedIn("foreman")
    }

    @Test
    fun signInRefusesEmptyFieldsWrongPasswordsAndUnconfirmedEmails() {
        val login = start(LoginActivity::class.java)
        // With both fields empty, the click marks the login field with the empty_field error.
        click(login, app.getString(R.string.sign_in))
        assertEquals(app.getString(R.string.empty_field), login.findViewById<EditText>(R.id.login_et).error)

        val account = server.addAccount(email(), "secret")
        type(login, R.id.login_et, account.email)
        type(login, R.id.password_et, "wrong")
        // A wrong password shows the failure toast and must leave the session signed out.
        click(login, app.getString(R.string.sign_in))
        waitFor { toast() == "wrong email or password" }
        assertFalse(setting.isAuth)
        // What the presenter hands on when the request fails.
        login.onSignIn(null)
        waitFor { snackbar(login) == app.getString(R.string.error) }

        // An account created with confirmed = false is sent to the confirmation screen instead of
        // a role screen.
        val unconfirmed = server.addAccount(email(), "secret", confirmed = false)
        assertEquals("EmailConfirmationActivity", signIn(unconfirmed))
    }

    @Test
    fun aStoredSessionGoesStraightToTheScreenOfTheRole() {
        // Only stored values are set, with no matching account on the server, yet the stored
        // foreman role opens TaskmasterActivity.
        setting.isAuth = true
        setting.role = "foreman"
        start(LoginActivity::class.java)
        assertEquals("TaskmasterActivity", startedClass())
    }

    @Test
    fun forgottenPasswordSendsAResetMail() {
        val account = server.addAccount(email(), "secret")
        val login = start(LoginActivity::class.java)
        // Asking for a reset while the login field is empty marks that field with empty_field.
        click(login, app.getString(R.string.forget_password))
        assertEquals(app.getString(R.string.empty_field), login.findViewById<EditText>(R.id.login_et).error)

        type(login, R.id.login_et, account.email)
        click(login, app.getString(R.string.forget_password))
        // The server records each mail as a pair of address and kind, so the reset shows up as the
        // pair of this email and "password reset".
        waitFor { server.mails.contains(account.email to "password reset") }
    }

    @Test
    fun signUpThenConfirmTheEmailWithTheMailedCode() {
        val email = email()
        val signUp = start(SignUpActivity::class.java)
        type(signUp, R.id.login_et, email)
        type(signUp, R.id.password_et, "secret")
        // Sign-up opens the confirmation screen, while the server account stays unconfirmed.
        click(signUp, app.getString(R.string.sign_up))
        assertEquals("EmailConfirmationActivity", startedClass())
        assertFalse(server.account(email)!!.confirmed)

        // Threads alive before the screen starts, so the countdown's thread can be picked out
        // afterwards.
        val before = Thread.getAllStackTraces().keys
        val confirmation = controller(EmailConfirmationActivity::class.java)
        val confirm = confirmation.get()
        click(confirm, app.getString(R.string.check))
        assertEquals(app.getString(R.string.empty_field), confirm.findViewById<EditText>(R.id.code_et).error)

        // A wrong code gives both the toast and the invalid_code snackbar.
        type(confirm, R.id.code_et, "000000")
        click(confirm, app.getString(R.string.check))
        waitFor { toast() == "invalid code" }
        assertEquals(app.getString(R.string.invalid_code), snackbar(confirm))

        // Forcing the countdown to 0 is what brings the send-again link into view.
        confirm.time = 0
        waitFor { confirm.findViewById<TextView>(R.id.send_tv).isShown }
        // Sending again restarts the countdown at 59 and shows time_ll once more.
        click(confirm, app.getString(R.string.send_again))
        assertEquals(59, confirm.time)
        assertFalse(confirm.findViewById<LinearLayout>(R.id.time_ll).visibility != android.view.View.VISIBLE)
        // Two mails in all for this address: the one from sign-up and the resent one.
        waitFor { server.mails.count { it.first == email } == 2 }

        // The server keeps the current code, so the test types the right one.
        type(confirm, R.id.code_et, server.account(email)!!.code!!)
        click(confirm, app.getString(R.string.check))
        assertEquals("MainUserActivity", startedClass())
        assertTrue(server.account(email)!!.confirmed)
        assertTrue(setting.isConfirmed)
        // The countdown's ticks end with the screen.
        val ticks = (Thread.getAllStackTraces().keys - before).filter { thread ->
            thread.stackTrace.any { it.className.startsWith(EmailConfirmationActivity::class.java.name) } }
        // Exactly one new thread is running this screen's code.
        assertEquals(1, ticks.size)
        confirmation.pause().stop().destroy()
        // Destroying the screen must end that thread.
        waitFor { !ticks[0].isAlive }
    }

    @Test
    fun googleSignInCreatesTheUserThenSignsInByRole() {
        val email = email()
        val account = GoogleSignInAccount.zaa("""{"id":"g-$email","email":"$email","displayName":"Ann Lee","familyName":"Lee",
            "photoUrl":"https://photos.example/s96-c/ann.jpg","expirationTime":4102444800,"obfuscatedIdentifier":"x","grantedScopes":[]}""")
        fun signInWithGoogle() {
            val login = start(LoginActivity::class.java)
            click(login, app.getString(R.string.sign_in_google))
            val signInHub = started()
            assertEquals("SignInHubActivity", signInHub.component!!.className.substringAfterLast('.'))
            // Hands the login screen the result the sign-in hub would return, carrying the account
            // built above.
            shadowOf(login).receiveResult(signInHub, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        }
        signInWithGoogle()
        assertEquals("MainUserActivity", startedClass())
        assertEquals("Ann Lee", server.account(email)!!.profile.name)
        // The avatar kept for later has the size segment s96-c of the photo URL replaced by
        // s400-c.
        assertEquals("https://photos.example/s400-c/ann.jpg", setting.tmpAvatar)

        setting.logout()
        // After logout, the same Google account signs in again; the changed server role decides
        // the screen, and Setting takes the existing account's id.
        server.account(email)!!.role = "medic"
        signInWithGoogle()
        assertEquals("MedicActivity", startedClass())
        assertEquals(server.account(email)!!.id, setting.id)
    }

    @Test
    fun facebookSignInCreatesTheUserThenSignsInByRole() {
        val email = email()
        val login = start(LoginActivity::class.java)
        click(login, app.getString(R.string.sign_in_facebook))
        assertEquals("FacebookActivity", startedClass())
        // What FacebookAuth's Graph request hands on, from the sign-in result on.
        fun facebookSaysWho() = FacebookAuth(login, login.findViewById(R.id.container)).apply {
            start()
            this.email = email
            password = "fb-1"
            name = "Bob"
            surname = "Ray"
            age = 3
            started()
        }
        // The first sign-up creates the account with the surname handed over.
        facebookSaysWho().signUp()
        assertEquals("MainUserActivity", startedClass())
        assertEquals("Ray", server.account(email)!!.profile.surname)

        setting.logout()
        server.account(email)!!.role = "admin"
        // The same email a second time signs in the existing account, whose role is now admin.
        facebookSaysWho().signUp()
        assertEquals("AdminActivity", startedClass())
        assertEquals("admin", setting.role)
    }

}
