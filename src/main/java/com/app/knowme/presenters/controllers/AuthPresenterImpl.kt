/*
 * Runs the app's sign-in, sign-up, logout and email-verification requests asynchronously through
 * the Retrofit service from getAPI(), and passes each outcome to the AuthListener given to the
 * constructor. Each method enqueues one call and hands the listener null on a transport failure,
 * after which onFailure(context, t) runs. It also hands the listener null on a non-2xx HTTP
 * response. On a 2xx response the listener gets the parsed body, and in every method except
 * signByService, a status other than "success" also triggers onError(context, message). The class
 * keeps no state beyond the context and listener, so the methods need no call order.
 */
package com.app.knowme.presenters.controllers

import android.content.Context
import com.app.knowme.api.getAPI
import com.app.knowme.api.onError
import com.app.knowme.api.onFailure
import com.app.knowme.api.services.AuthUser
import com.app.knowme.models.Body
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.Stub
import com.app.knowme.models.SignedInUser
import com.app.knowme.presenters.interfaces.AuthPresenter
import com.app.knowme.presenters.listeners.AuthListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * context is used only to call the shared onFailure and onError helpers, and listener is the
 * single receiver for every result this class produces.
 */
class AuthPresenterImpl(private val context: Context, private val listener: AuthListener) : AuthPresenter {

    override fun signIn(user: AuthUser?) {
        // The safe call means that if getAPI().signIn returns null, nothing is enqueued and
        // onSignIn is never called.
        getAPI().signIn(user)?.enqueue(object : Callback<Body<SignedInUser>> {

            override fun onFailure(call: Call<Body<SignedInUser>>, t: Throwable) {
                listener.onSignIn(null)
                onFailure(context, t)
            }

            override fun onResponse(call: Call<Body<SignedInUser>>, response: Response<Body<SignedInUser>>) {
                if (response.isSuccessful) {
                    // A 2xx response with an empty body makes body()!! throw here instead of
                    // reaching the listener.
                    if (response.body()!!.status == "success") {
                        listener.onSignIn(response.body())
                    } else {
                        // A body whose status is not "success" still goes to onSignIn, so the
                        // listener must check status itself. onError then runs with the server's
                        // message.
                        listener.onSignIn(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else {
                    // The listener cannot tell a non-2xx HTTP code from the network failure path,
                    // because both pass null.
                    listener.onSignIn(null)
                }
            }
        })
    }

    override fun logout(headers: Map<String, String>?) {
        // headers are forwarded unchanged, so any authorization the server needs for logout must
        // already be in this map.
        getAPI().logout(headers)?.enqueue(object : Callback<StatusAndMessage> {

            override fun onFailure(call: Call<StatusAndMessage>, t: Throwable) {
                listener.onLogout(null)
                onFailure(context, t)
            }

            override fun onResponse(call: Call<StatusAndMessage>, response: Response<StatusAndMessage>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onLogout(response.body())
                    } else {
                        listener.onLogout(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else {
                    // With a non-2xx reply to logout, onFailure and onError are not called; only
                    // the listener sees the null.
                    listener.onLogout(null)
                }
            }
        })
    }

    override fun signUp(email: String, password: String) {
        // The same email value fills the first two arguments of the signUp request.
        getAPI().signUp(email, email, password)?.enqueue(object : Callback<Body<SignedInUser>> {

            override fun onFailure(call: Call<Body<SignedInUser>>, t: Throwable) {
                listener.onSignUp(null)
                onFailure(context, t)
            }

            override fun onResponse(call: Call<Body<SignedInUser>>, response: Response<Body<SignedInUser>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onSignUp(response.body())
                    } else {
                        listener.onSignUp(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else {
                    listener.onSignUp(null)
                }
            }
        })
    }

    override fun signByService(service: String, email: String, password: String, profile: String?) {
        // The result is used without a null check, unlike the calls that use ?.enqueue.
        getAPI().signUpByGoogleOrFB(service, email, password, profile).enqueue(object : Callback<Body<SignedInUser>> {
            override fun onFailure(call: Call<Body<SignedInUser>>, t: Throwable) {
                listener.onSignUp(null)
                onFailure(context, t)
            }

            // Any 2xx body reaches onSignUp whatever its status, and onError is never called here,
            // so failures in the body must be handled by the listener.
            override fun onResponse(call: Call<Body<SignedInUser>>, response: Response<Body<SignedInUser>>) {
                if (response.isSuccessful) {
                    listener.onSignUp(response.body())
                } else {
                    listener.onSignUp(null)
                }
            }

        })
    }

    override fun loginByService(user: AuthUser?, service: String) {

        // user!! throws before any request is made if user is null. The fourth argument is always
        // the literal text "{}".
        getAPI().signInByService(service, user!!.username, user.password, "{}")?.enqueue(object : Callback<Body<SignedInUser>> {

            override fun onFailure(call: Call<Body<SignedInUser>>, t: Throwable) {
                listener.onSignIn(null)
                onFailure(context, t)
            }

            override fun onResponse(call: Call<Body<SignedInUser>>, response: Response<Body<SignedInUser>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onSignIn(response.body())
                    } else {
                        listener.onSignIn(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else {
                    listener.onSignIn(null)
                }
            }
        })
    }

    override fun sendVerificationEmail(email: String) {
        // The three email methods below each report to their own listener callback but share one
        // pattern. On a 2xx reply the body is delivered first, then onError runs if status is not
        // "success".
        getAPI().sendConfirmEmail(email).enqueue(object : Callback<Body<Stub>> {

            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onConfirmEmailSent(null)
                onFailure(context, t)
            }

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                if (response.isSuccessful) {
                    listener.onConfirmEmailSent(response.body())
                    // This check dereferences the body again after the listener call, so an empty
                    // 2xx body throws only after onConfirmEmailSent(null) has run.
                    if (response.body()!!.status != "success") {
                        onError(context, response.body()!!.message)
                    }
                } else {
                    listener.onConfirmEmailSent(null)
                }
            }
        })
    }

    override fun sendResetPasswordEmail(email: String) {
        // Results go to onResetEmailSent, so the listener can tell a reset request apart from a
        // confirmation request.
        getAPI().sendPasswordResetEmail(email).enqueue(object : Callback<Body<Stub>> {

            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onResetEmailSent(null)
                onFailure(context, t)
            }

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                if (response.isSuccessful) {
                    listener.onResetEmailSent(response.body())
                    if (response.body()!!.status != "success") {
                        onError(context, response.body()!!.message)
                    }
                } else {
                    listener.onResetEmailSent(null)
                }
            }
        })
    }

    override fun sendConfirmCode(email: String, code: String) {
        // Both the email and the code are sent, and the result goes to onConfirmEmail rather than
        // onConfirmEmailSent.
        getAPI().sendConfirmEmailCode(email, code).enqueue(object : Callback<Body<Stub>> {

            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onConfirmEmail(null)
                onFailure(context, t)
            }

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                if (response.isSuccessful) {
                    listener.onConfirmEmail(response.body())
                    if (response.body()!!.status != "success") {
                        onError(context, response.body()!!.message)
                    }
                } else {
                    listener.onConfirmEmail(null)
                }
            }
        })
    }
}
