/*
 * Runs a Facebook login and turns the result into an account sign-up. Building the object creates
 * a callback manager and immediately asks LoginManager for the public_profile and email
 * permissions. Calling start registers the callback that handles the outcome. On success, a Graph
 * "me" request fetches the id, names and email, fills the profile fields inherited from ParentAuth
 * and calls signUp. Cancel, error or a failure while reading the response only stop the activity's
 * animation.
 */
package com.app.knowme.helpers.sign

import android.os.Bundle
import android.view.View
import com.app.knowme.R
import com.app.knowme.activities.LoginActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.snackbar.Snackbar

class FacebookAuth(ctx: LoginActivity, view: View) : ParentAuth(ctx, view){
    /**
     * Created in init and passed to registerCallback in setUpFacebook, so both use the same
     * manager.
     */
    var callbackManager: CallbackManager?
    var isFB: Boolean = false

    init{
        type = "facebook"
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logInWithReadPermissions(ctx, listOf("public_profile", "email"))
    }

    fun start(){
        isFB = true
        setUpFacebook()
    }

    private fun setUpFacebook() {
        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                    ) { obj, response ->
                        try {
                            serviceId = obj.getString("id")
                            // A missing email key becomes an empty string, which the next line
                            // replaces, so email is never empty or null when signUp runs.
                            email = if(!obj.has("email")) "" else obj.getString("email")

                            if (email == "") email = "$serviceId@facebook.com"

                            name = obj.getString("first_name")
                            surname = obj.getString("last_name")
                            password = obj.getString("id")
                            avatar = "http://graph.facebook.com/$serviceId/picture?type=large"
                            age = 3
                            signUp()
                        } catch (e: Exception) {
                            ctx.stopAnimation()
                            Snackbar.make(container, R.string.error, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                    val parameters = Bundle()
                    // Limits the returned JSON to the keys read in the callback above.
                    parameters.putString("fields", "id, first_name, last_name, email")
                    request.parameters = parameters
                    // The lambda passed to newMeRequest runs when this response arrives.
                    request.executeAsync()
                }

                // Cancel and error both end the flow silently; the user sees no message.
                override fun onCancel() {
                    ctx.stopAnimation()
                }

                override fun onError(exception: FacebookException) {
                    ctx.stopAnimation()
                }
            })
    }

}
