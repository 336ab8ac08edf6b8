/*
 * Declares the app's REST endpoints as a Retrofit interface and builds one shared instance on
 * first access. It also has helpers that turn the stored session into request headers and show
 * failures as short toasts. Callers take the service from API or getAPI, attach headers from
 * getHeader or getAuthHeader, and enqueue the Call; replies come back through the main-thread
 * executor set on the builder. Endpoints send data in three ways: a Gson-serialised body, form
 * fields under @FormUrlEncoded, or values placed in the path.
 */
package com.app.knowme.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.app.knowme.R
import com.app.knowme.api.services.AuthUser
import com.app.knowme.helpers.Conts
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.Data
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.Stub
import com.app.knowme.models.User
import com.app.knowme.models.SignedInUser
import com.app.knowme.models.UserBracelet
import com.app.knowme.models.UserInfo
import com.app.knowme.models.Users
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The app's REST service. Paths are relative to Conts.REST_URL.
 */
interface Api {
    /**
     * The credentials go as a JSON body through the Gson converter, unlike signUp, which sends
     * form fields.
     */
    @POST("auth/signin")
    fun signIn(@retrofit2.http.Body user: AuthUser?): Call<Body<SignedInUser>>

    @POST("auth/logout")
    fun logout(@HeaderMap headers: Map<String, String>?): Call<StatusAndMessage>

    @FormUrlEncoded
    @POST("auth/signup")
    fun signUp(@Field("username") username: String, @Field("email") email: String,
               @Field("password") password: String): Call<Body<SignedInUser>>

    /**
     * One method serves each provider: the service string fills the {service} path segment, and a
     * null profile is left out of the form.
     */
    @FormUrlEncoded
    @POST("auth/{service}/signup")
    fun signUpByGoogleOrFB(@Path("service") service: String, @Field("email") email: String,
                           @Field("password") password: String, @Field("profile") profile: String?): Call<Body<SignedInUser>>

    /**
     * Here username and password may be null while profile is required, the reverse of
     * signUpByGoogleOrFB, where profile is the nullable one.
     */
    @FormUrlEncoded
    @POST("auth/{service}/signin")
    fun signInByService(@Path("service") service: String, @Field("username") username: String?,
                        @Field("password") password: String?, @Field("profile") profile: String): Call<Body<SignedInUser>>

    @FormUrlEncoded
    @POST("auth/confirm/send")
    fun sendConfirmEmail(@Field("email") email: String): Call<Body<Stub>>

    @FormUrlEncoded
    @POST("auth/password/reset")
    fun sendPasswordResetEmail(@Field("email") email: String): Call<Body<Stub>>

    @FormUrlEncoded
    @POST("auth/confirm")
    fun sendConfirmEmailCode(@Field("email") email: String, @Field("code") code: String): Call<Body<Stub>>

    @GET("users/without-bracelet")
    fun getUsersWithoutBracelet(@HeaderMap headers: Map<String, String>?): Call<Body<Users>>

    /**
     * Only headers are sent; the request has no body.
     */
    @POST("users")
    fun createUser(@HeaderMap headers: Map<String, String>): Call<StatusAndMessage>

    /**
     * Check, write and rewrite take the same UserBracelet body and differ only in path.
     */
    @POST("bracelet/check")
    fun checkUserBracelet(@HeaderMap headers: Map<String, String>?, @retrofit2.http.Body bracelet: UserBracelet?): Call<StatusAndMessage>

    @POST("bracelet/write")
    fun writeNfcBracelet(@HeaderMap headers: Map<String, String>?, @retrofit2.http.Body bracelet: UserBracelet?): Call<StatusAndMessage>

    @POST("bracelet/rewrite")
    fun reWriteNfcBracelet(@HeaderMap headers: Map<String, String>?, @retrofit2.http.Body bracelet: UserBracelet?): Call<StatusAndMessage>

    @FormUrlEncoded
    @POST("bracelet/clear")
    fun clearBracelet(@HeaderMap headers: Map<String, String>, @Field("id") id: String): Call<Body<Stub>>

    /**
     * Patient data comes three ways: with session headers and a CheckInId body here, by id in the
     * path with no headers, or by PIN and id as form fields.
     */
    @POST("patient")
    fun getPatientData(@HeaderMap headers: Map<String, String>?, @retrofit2.http.Body id: CheckInId?): Call<Body<User<UserInfo>>>

    @GET("patient/public/{id}")
    fun getPatientDataPublic(@Path("id") id: String): Call<Body<User<UserInfo>>>

    @FormUrlEncoded
    @POST("patient/pin")
    fun getDataByPin(@Field("pin") pin: String, @Field("id") id: String): Call<Body<User<UserInfo>>>

    @POST("checkin")
    fun checkIn(@HeaderMap headers: Map<String, String>?, @retrofit2.http.Body id: CheckInId?): Call<StatusAndMessage>

    /**
     * Coordinates travel as text fields, so a latitude of 52.5 is sent as "52.5".
     */
    @FormUrlEncoded
    @POST("report")
    fun sendReport(@HeaderMap headers: Map<String, String>?, @Field("lat") lat: String,
                   @Field("lng") lng: String, @Field("id") id: String): Call<StatusAndMessage>

    /**
     * Unlike the other calls, the reply type is Stub itself, not wrapped in Body.
     */
    @FormUrlEncoded
    @POST("log")
    fun sendLog(@Field("log") log: String): Call<Stub>

    @GET("profile")
    fun getMyProfile(@HeaderMap headers: Map<String, String>): Call<Body<Data>>

    @FormUrlEncoded
    @POST("profile")
    fun updateProfile(@HeaderMap headers: Map<String, String>, @Field("profile") profile: String): Call<Body<Stub>>

    @FormUrlEncoded
    @POST("profile/avatar")
    fun updateAvatar(@HeaderMap headers: Map<String, String>, @Field("avatar") avatar: String): Call<Body<Stub>>

    @DELETE("profile")
    fun removeMe(@HeaderMap headers: Map<String, String>): Call<Body<Stub>>

    @FormUrlEncoded
    @POST("pro")
    fun sendEmailForBuyPro(@Field("email") email: String): Call<Body<Stub>>
}

/**
 * Built on first use. The system property rest.url points the app at another server (the
 * stand-in in stubs/); without it the app talks to Conts.REST_URL.
 */
@get:JvmName("api")
val API: Api by lazy {
    // Because the instance is lazy, the rest.url property is read once, at first access; Retrofit
    // resolves every relative path above against this base URL.
    Retrofit.Builder()
        .baseUrl(System.getProperty("rest.url", Conts.REST_URL))
        .addConverterFactory(GsonConverterFactory.create())
        // On a device Retrofit answers on the main thread, where the listeners touch views.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(Api::class.java)
}

fun getAPI(): Api = API

fun onError(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Falls back to the server_error string when the throwable has no localized message.
 */
fun onFailure(context: Context, t: Throwable) {
    Toast.makeText(context, t.localizedMessage ?: context.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
}

/**
 * The session as the server knows it after sign-in: the user's id and token.
 */
fun getHeader(context: Context): Map<String, String> =
    Setting(context).let { mapOf("id" to (it.id ?: ""), "token" to (it.token ?: "")) }

/**
 * Returns null when no token is stored, whereas getHeader sends empty strings instead; a token abc
 * gives the single header Authorization: Bearer abc.
 */
fun getAuthHeader(context: Context): Map<String, String>? =
    Setting(context).token?.let { mapOf("Authorization" to "Bearer $it") }
