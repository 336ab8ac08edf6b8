/*
 * Base for provider logins. Subclasses fill the mutable profile fields and call signUp, which
 * sends them to AuthPresenterImpl with this object as the AuthListener. onSignUp either stores the
 * session in Setting and opens the main user screen, or, when the server message mentions a user
 * or an existing account, falls back to signIn. The result of signIn arrives in onSignIn, which
 * stores the session and opens the screen for the user's role.
 */
package com.app.knowme.helpers.sign

import android.content.Intent
import android.view.View
import com.app.knowme.R
import com.app.knowme.activities.AdminActivity
import com.app.knowme.activities.LoginActivity
import com.app.knowme.activities.MainUserActivity
import com.app.knowme.activities.MedicActivity
import com.app.knowme.activities.TaskmasterActivity
import com.app.knowme.api.services.AuthUser
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.SmallProfile
import com.app.knowme.models.SignedInUser
import com.app.knowme.presenters.controllers.AuthPresenterImpl
import com.app.knowme.presenters.listeners.AuthListener
import com.google.android.material.snackbar.Snackbar

open class ParentAuth(val ctx: LoginActivity, val container: View) : AuthListener {
    /**
     * Set by each subclass's init and sent as the service name to both presenter calls.
     */
    var type: String = ""
    val setting by lazy { Setting(ctx) }
    var email: String? = null
    var password: String? = null
    var name: String? = null
    var surname: String? = null
    var avatar: String? = null
    var serviceId: String? = null
    var age: Int? = null

    private fun signIn(){
        AuthPresenterImpl(ctx, this)
            .loginByService(AuthUser(email, password), type)
    }

    /**
     * email, password and age are force-unwrapped, so a subclass must set them before calling; the
     * profile is sent as SmallProfile's toString output.
     */
    fun signUp(){
        AuthPresenterImpl(ctx, this)
            .signByService(type, email!!, password!!, SmallProfile(name, surname, age!!.toLong(), null, avatar).toString())
    }

    //** AuthListener */
    override fun onSignIn(result: Body<SignedInUser>?) {
        // A null result or any non-success status only stops the animation.
        if(result?.status == "success"){
            val user = result.data!!
            setting.login = email
            setting.email = email
            setting.password = password
            setting.id = user.userId
            setting.token = user.token
            setting.role = user.role
            setting.isAuth = true
            setting.isConfirmed = true
            // A null role becomes "", which routes to MainUserActivity.
            inRole(setting.role ?: "")
        } else ctx.stopAnimation()
    }

    private fun inRole(role: String){
        try {
            //go to activity according to role
            when (role) {
                //foreman
                "foreman" -> {
                    ctx.startActivity(Intent(ctx, TaskmasterActivity::class.java))
                }
                //standard user
                "" -> {
                    ctx.startActivity(Intent(ctx, MainUserActivity::class.java))
                }
                //medic
                "medic" -> {
                    ctx.startActivity(Intent(ctx, MedicActivity::class.java))
                }

                "admin" -> {
                    ctx.startActivity(Intent(ctx, AdminActivity::class.java))
                }

                else -> {//go to Login activity
                    val intent = Intent(ctx, LoginActivity::class.java)
                    intent.putExtra("restart", true)
                    ctx.startActivity(intent)
                    ctx.finish()
                }

            }
            // Shown for every non-empty role, including unrecognised ones that go back to login.
            if(role.isNotEmpty()) Snackbar.make(container, "You sign in as $role", Snackbar.LENGTH_SHORT).show()
            ctx.stopAnimation()
            ctx.finish()

        } catch (e: Exception) {
            ctx.stopAnimation()
            Snackbar.make(container, R.string.incorrect_data_login, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onSignUp(result: Body<SignedInUser>?) {
        if(result == null) {
            ctx.stopAnimation()
            return
        }
        // For example, status "error" with the message "user exists" triggers signIn. No return
        // follows, so stopAnimation below still runs while signIn is in progress.
        if(result.status != "success" && (result.message.contains("user") || result.message.contains("exists"))) signIn()
        if(result.status == "success"){
            val user = result.data!!
            setting.login = email
            setting.email = email
            setting.password = password
            setting.id = user.userId
            setting.token = user.token
            setting.role = user.role
            setting.isAuth = true
            setting.isConfirmed = true
            // tmpAvatar is stored only on this sign-up path, not in onSignIn.
            setting.tmpAvatar = avatar
            // A successful sign-up always opens MainUserActivity, whatever role the server
            // returns.
            ctx.startActivity(Intent(ctx, MainUserActivity::class.java))
            ctx.finish()
        }
        ctx.stopAnimation()
    }
}
