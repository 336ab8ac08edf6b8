/*
 * Runs Google sign-in and passes the account to the shared sign-up flow. init builds a client
 * whose options request an ID token, email and id, then signs out any session already held by the
 * client. start launches the sign-in intent with request code SIGN_IN_RC. handleSignInResult
 * expects the task from that request's result, copies the account into the inherited fields and
 * calls signUp.
 */
package com.app.knowme.helpers.sign

import android.util.Log
import android.view.View
import com.app.knowme.R
import com.app.knowme.activities.LoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleAuth(ctx: LoginActivity, view: View) : ParentAuth(ctx, view){
    private var mGoogleSignInClient: GoogleSignInClient
    companion object{
        const val SIGN_IN_RC = 1
    }
    init{
        type = "google"
        mGoogleSignInClient = GoogleSignIn.getClient(ctx, gso)
        mGoogleSignInClient.signOut()
    }

    /**
     * This is a computed getter with no backing field, so reading it from the init block above
     * does not see an uninitialized value; each read builds new options.
     */
    private val gso: GoogleSignInOptions
        get() = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(ctx.getString(R.string.default_web_client_id))
            .requestEmail()
            .requestId()
            .build()

    fun start(){
        val signInIntent = mGoogleSignInClient.signInIntent
        ctx.startActivityForResult(signInIntent, SIGN_IN_RC)
    }

    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed, which sends control to the catch
            // below.
            val account = completedTask.getResult(ApiException::class.java)!!
            email = account.email
            name = account.displayName
            surname = account.familyName
            password = account.id
            age = 3
            serviceId = account.id
            // Swaps the s96-c segment of the photo URL for s400-c; a URL without that segment is
            // kept unchanged.
            avatar = account.photoUrl.toString().replace("s96-c", "s400-c")

            // Signs out before signUp, so the client holds no session afterwards.
            mGoogleSignInClient.signOut()
            signUp()

        } catch (e: ApiException) {
            // A failure stops the animation and logs the message, without showing the user
            // anything.
            ctx.stopAnimation()
            Log.e("test", e.localizedMessage ?: "error google")
        }
    }
}
