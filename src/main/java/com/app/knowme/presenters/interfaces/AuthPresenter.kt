/*
 * Declares the authentication operations a presenter must offer: password and third-party sign-in
 * or sign-up, logout, and requests for verification emails, confirmation codes and password
 * resets.
 */
package com.app.knowme.presenters.interfaces

import com.app.knowme.api.services.AuthUser

interface AuthPresenter {
    fun signIn(user: AuthUser?)
    fun signUp(email: String, password: String)
    fun signByService(service: String, email: String, password: String, profile: String?)
    fun loginByService(user: AuthUser?, service: String)
    fun logout(headers: Map<String, String>?)

    fun sendVerificationEmail(email: String)
    fun sendConfirmCode(email: String, code: String)
    fun sendResetPasswordEmail(email: String)
}
