/*
 * Sends user, bracelet, profile and report requests through API and hands each outcome to the one
 * UserListener, using the stored Context only to show messages through onError and onFailure.
 * Every method builds a Retrofit Call, enqueues it, and in the callback sorts the result into HTTP
 * success with status "success", HTTP success with another status, HTTP error, or transport
 * failure. In most methods the listener gets the body even when status is not "success", so it
 * must read status itself; sendReport, getDataByPin and createUser pass null in that case instead.
 * No state is kept between requests, so calls may overlap and their callbacks arrive
 * independently.
 */
package com.app.knowme.presenters.controllers

import android.content.Context
import com.app.knowme.api.API
import com.app.knowme.api.onError
import com.app.knowme.api.onFailure
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.Data
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.Stub
import com.app.knowme.models.User
import com.app.knowme.models.UserBracelet
import com.app.knowme.models.UserInfo
import com.app.knowme.models.Users
import com.app.knowme.presenters.interfaces.UserPresenter
import com.app.knowme.presenters.listeners.UserListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds only the Context used for message display and the listener that receives every result.
 * Each request method reports through exactly one listener method, though several share
 * onPatientDataLoaded.
 */
class UserPresenterImpl(val context: Context,
                        val listener: UserListener) : UserPresenter {

    /**
     * The Call is nullable here; if API returns null, nothing is enqueued and the listener is
     * never called.
     */
    override fun getUsersWithoutBracelet(headers: Map<String, String>?) {
        val call: Call<Body<Users>>? = API.getUsersWithoutBracelet(headers)

        call?.enqueue(object : Callback<Body<Users>> {

            override fun onResponse(call: Call<Body<Users>>, response: Response<Body<Users>>) {
                if (response.isSuccessful) {
                    // Assumes a successful HTTP response always carries a body, since status and
                    // message are read from it directly.
                    if (response.body()!!.status == "success") {
                        listener.onUsersWithoutBraceletLoaded(response.body())
                    } else {
                        // The listener is told before the server message is shown, and still gets
                        // the body so it can read status and message itself.
                        listener.onUsersWithoutBraceletLoaded(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onUsersWithoutBraceletLoaded(null)
            }

            // Covers transport errors such as no connection or timeout; the listener sees null,
            // the same as for a non-2xx response.
            override fun onFailure(call: Call<Body<Users>>, t: Throwable) {
                listener.onUsersWithoutBraceletLoaded(null)
                // Resolves to the imported com.app.knowme.api.onFailure, not this override,
                // because it takes a Context rather than a Call.
                onFailure(context, t)
            }

        })
    }

    /**
     * Same three-way handling as getUsersWithoutBracelet, reported through onWriteNfcBracelet with
     * a StatusAndMessage body.
     */
    override fun writeNfcBracelet(headers: Map<String, String>?, bracelet: UserBracelet?) {
        val call: Call<StatusAndMessage>? = API.writeNfcBracelet(headers, bracelet)

        call?.enqueue(object : Callback<StatusAndMessage> {

            override fun onResponse(call: Call<StatusAndMessage>, response: Response<StatusAndMessage>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onWriteNfcBracelet(response.body())
                    } else {
                        listener.onWriteNfcBracelet(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onWriteNfcBracelet(null)
            }

            override fun onFailure(call: Call<StatusAndMessage>, t: Throwable) {
                listener.onWriteNfcBracelet(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Differs from writeNfcBracelet only in the API endpoint and in reporting through
     * onReWriteNfcBracelet.
     */
    override fun reWriteNfcBracelet(headers: Map<String, String>?, bracelet: UserBracelet?) {
        val call: Call<StatusAndMessage>? = API.reWriteNfcBracelet(headers, bracelet)

        call?.enqueue(object : Callback<StatusAndMessage> {

            override fun onResponse(call: Call<StatusAndMessage>, response: Response<StatusAndMessage>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onReWriteNfcBracelet(response.body())
                    } else {
                        listener.onReWriteNfcBracelet(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onReWriteNfcBracelet(null)
            }

            override fun onFailure(call: Call<StatusAndMessage>, t: Throwable) {
                listener.onReWriteNfcBracelet(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Sends the bracelet for a server-side check; the listener reads the verdict from status and
     * message in the body passed to onUserBraceletChecked.
     */
    override fun checkUserBracelet(headers: Map<String, String>?, bracelet: UserBracelet?) {
        val call: Call<StatusAndMessage>? = API.checkUserBracelet(headers, bracelet)

        call?.enqueue(object : Callback<StatusAndMessage> {

            override fun onResponse(call: Call<StatusAndMessage>, response: Response<StatusAndMessage>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onUserBraceletChecked(response.body())
                    } else {
                        listener.onUserBraceletChecked(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onUserBraceletChecked(null)
            }

            override fun onFailure(call: Call<StatusAndMessage>, t: Throwable) {
                listener.onUserBraceletChecked(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Unlike the other methods, the callback body is wrapped in try/catch, so an exception thrown
     * while reading the body or inside the listener turns into a null result.
     */
    override fun getPatientData(headers: Map<String, String>?, _id: CheckInId?) {
        val call: Call<Body<User<UserInfo>>>? = API.getPatientData(headers, _id)

        call?.enqueue(object : Callback<Body<User<UserInfo>>> {

            override fun onResponse(call: Call<Body<User<UserInfo>>>, response: Response<Body<User<UserInfo>>>) {
                try {
                    if (response.isSuccessful) {
                        // Both success and error statuses go to the listener with the body; only
                        // the message display depends on status.
                        listener.onPatientDataLoaded(response.body())
                        if (response.body()!!.status != "success") onError(context, response.body()!!.message)
                    } else listener.onPatientDataLoaded(null)
                } catch (e: Exception) {
                    // If the listener itself threw after receiving the body, it is called a second
                    // time here with null.
                    listener.onPatientDataLoaded(null)
                }
            }

            override fun onFailure(call: Call<Body<User<UserInfo>>>, t: Throwable) {
                listener.onPatientDataLoaded(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Needs no headers; a null _id inside CheckInId is sent as an empty string instead of skipping
     * the request.
     */
    override fun getPublicData(_id: CheckInId) {
        val call: Call<Body<User<UserInfo>>>? = API.getPatientDataPublic(_id._id ?: "")

        call?.enqueue(object : Callback<Body<User<UserInfo>>> {

            override fun onResponse(call: Call<Body<User<UserInfo>>>, response: Response<Body<User<UserInfo>>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        // Shares onPatientDataLoaded with getPatientData and getDataByPin, so the
                        // listener cannot tell which of the three requests produced a result.
                        listener.onPatientDataLoaded(response.body())
                    } else {
                        listener.onPatientDataLoaded(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onPatientDataLoaded(null)
            }

            override fun onFailure(call: Call<Body<User<UserInfo>>>, t: Throwable) {
                listener.onPatientDataLoaded(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Same pattern as the bracelet requests, reported through onCheckedIn.
     */
    override fun checkIn(headers: Map<String, String>?, _id: CheckInId?) {
        val call: Call<StatusAndMessage>? = API.checkIn(headers, _id)

        call?.enqueue(object : Callback<StatusAndMessage> {

            override fun onResponse(call: Call<StatusAndMessage>, response: Response<StatusAndMessage>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onCheckedIn(response.body())
                    } else {
                        listener.onCheckedIn(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onCheckedIn(null)
            }

            override fun onFailure(call: Call<StatusAndMessage>, t: Throwable) {
                listener.onCheckedIn(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Sends a log string with no headers; neither onError nor onFailure is called, so a failed log
     * is reported only as null to the listener.
     */
    override fun sendLog(log: String) {
        val call = API.sendLog(log)

        call?.enqueue(object : Callback<Stub> {

            override fun onResponse(call: Call<Stub>, response: Response<Stub>) {
                // The Stub body is passed on without any status check.
                if (response.isSuccessful) listener.onLogSended(response.body())
                else listener.onLogSended(null)
            }

            override fun onFailure(call: Call<Stub>, t: Throwable) {
                listener.onLogSended(null)
            }

        })
    }

    /**
     * API.updateAvatar returns a non-null Call here, so it is enqueued directly; the image travels
     * as a base64 string.
     */
    override fun updateAvatar(headers: Map<String, String>, base64: String) {
        API.updateAvatar(headers, base64).enqueue(object : Callback<Body<Stub>> {

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") listener.onAvatarUpdated(response.body())
                    else {
                        listener.onAvatarUpdated(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else {
                    listener.onAvatarUpdated(null)
                }
            }

            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onAvatarUpdated(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * The profile is sent as an already-serialized JSON string; this class neither builds nor
     * checks it.
     */
    override fun updateProfile(headers: Map<String, String>, jsonProfile: String) {
        API.updateProfile(headers, jsonProfile).enqueue(object : Callback<Body<Stub>> {

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") listener.onProfileUpdated(response.body())
                    else {
                        listener.onProfileUpdated(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else {
                    listener.onProfileUpdated(null)
                }
            }

            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onProfileUpdated(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * The body carries Data; on a non-"success" status the listener still gets it before the
     * message is shown.
     */
    override fun getMyProfile(headers: Map<String, String>) {
        API.getMyProfile(headers).enqueue(object : Callback<Body<Data>> {

            override fun onResponse(call: Call<Body<Data>>, response: Response<Body<Data>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") listener.onMyProfileLoaded(response.body())
                    else {
                        listener.onMyProfileLoaded(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onMyProfileLoaded(null)
            }

            override fun onFailure(call: Call<Body<Data>>, t: Throwable) {
                listener.onMyProfileLoaded(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Calls the API's removeMe endpoint and reports through onProfileDeleted, with the body also
     * passed on an error status.
     */
    override fun deleteMe(headers: Map<String, String>) {
        API.removeMe(headers).enqueue(object : Callback<Body<Stub>> {

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") listener.onProfileDeleted(response.body())
                    else {
                        listener.onProfileDeleted(response.body())
                        onError(context, response.body()!!.message)
                    }
                } else listener.onProfileDeleted(null)
            }

            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onProfileDeleted(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Latitude and longitude are passed as strings, exactly as the caller formatted them.
     */
    override fun sendReport(headers: Map<String, String>?, lat: String, lng: String, id: String) {
        API.sendReport(headers, lat, lng, id).enqueue(object : Callback<StatusAndMessage> {

            override fun onResponse(call: Call<StatusAndMessage>, response: Response<StatusAndMessage>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") listener.onReportSended(response.body())
                    else {
                        // Here a non-"success" status reaches the listener as null, so a non-null
                        // result always means success.
                        listener.onReportSended(null)
                        onError(context, response.body()!!.message)
                    }
                } else listener.onReportSended(null)
            }

            override fun onFailure(call: Call<StatusAndMessage>, t: Throwable) {
                listener.onReportSended(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Fetches patient data with a pin and id and no headers; only a "success" body reaches
     * onPatientDataLoaded.
     */
    override fun getDataByPin(pin: String, id: String) {
        val call: Call<Body<User<UserInfo>>>? = API.getDataByPin(pin, id)

        call?.enqueue(object : Callback<Body<User<UserInfo>>> {

            override fun onResponse(call: Call<Body<User<UserInfo>>>, response: Response<Body<User<UserInfo>>>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") {
                        listener.onPatientDataLoaded(response.body())
                    } else {
                        // Unlike getPatientData and getPublicData, an error status yields null,
                        // although it reports through the same listener method.
                        listener.onPatientDataLoaded(null)
                        onError(context, response.body()!!.message)
                    }
                } else listener.onPatientDataLoaded(null)
            }

            override fun onFailure(call: Call<Body<User<UserInfo>>>, t: Throwable) {
                listener.onPatientDataLoaded(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * Only the headers are sent; a non-null result means the server answered with status
     * "success".
     */
    override fun createUser(headers: Map<String, String>) {
        API.createUser(headers).enqueue(object : Callback<StatusAndMessage> {

            override fun onResponse(call: Call<StatusAndMessage>, response: Response<StatusAndMessage>) {
                if (response.isSuccessful) {
                    if (response.body()!!.status == "success") listener.onUserCreated(response.body())
                    else {
                        // Error statuses give null, with the server message shown through onError.
                        listener.onUserCreated(null)
                        onError(context, response.body()!!.message)
                    }
                } else listener.onUserCreated(null)
            }

            override fun onFailure(call: Call<StatusAndMessage>, t: Throwable) {
                listener.onUserCreated(null)
                onFailure(context, t)
            }

        })
    }

    /**
     * The callback reports only whether a response arrived.
     */
    override fun sendEmailForBuyPro(email: String) {
        API.sendEmailForBuyPro(email).enqueue(object : Callback<Body<Stub>> {

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                // Any response counts as sent, including HTTP errors and non-"success" statuses;
                // neither status nor body is checked.
                listener.onEmailForBuyProSent(true)
            }

            // Only a transport failure reports false.
            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onEmailForBuyProSent(false)
                onFailure(context, t)
            }

        })
    }

    /**
     * Clears the bracelet with the given id, using the caller's headers.
     */
    override fun clearBracelet(header: Map<String, String>, id: String) {
        API.clearBracelet(header, id).enqueue(object : Callback<Body<Stub>> {

            override fun onResponse(call: Call<Body<Stub>>, response: Response<Body<Stub>>) {
                // The body goes to the listener unchecked; Retrofit returns a null body for a
                // non-2xx response, so HTTP errors arrive as null, and no server message is shown
                // for an error status.
                listener.onBraceletCleared(response.body())
            }

            // Transport failures give null and are passed to the shared onFailure handler with the
            // Context.
            override fun onFailure(call: Call<Body<Stub>>, t: Throwable) {
                listener.onBraceletCleared(null)
                onFailure(context, t)
            }

        })
    }

}
