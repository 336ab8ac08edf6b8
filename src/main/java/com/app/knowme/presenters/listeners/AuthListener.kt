/*
 * Callbacks for authentication results, each with an empty default body, so an implementer
 * overrides only the events it handles and must expect a null result.
 */
package com.app.knowme.presenters.listeners

import com.app.knowme.models.Body
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.Stub
import com.app.knowme.models.SignedInUser

interface AuthListener {

    fun onSignIn(result: Body<SignedInUser>?) {}

    fun onSignUp(result: Body<SignedInUser>?) {}

    fun onLogout(result: StatusAndMessage?) {}

    fun onConfirmEmailSent(result: Body<Stub>?) {}

    fun onConfirmEmail(result: Body<Stub>?) {}

    fun onResetEmailSent(result: Body<Stub>?) {}

}
