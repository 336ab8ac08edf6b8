/*
 * Callbacks for user-account results, one per operation, each with an empty default body so an
 * implementer overrides only what it needs. Most results arrive as nullable wrappers, so overrides
 * must handle null.
 */
package com.app.knowme.presenters.listeners

import com.app.knowme.models.Body
import com.app.knowme.models.Data
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.Stub
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.models.Users

interface UserListener {

    fun onUserCreated(result: StatusAndMessage?) {}

    fun onProfileUpdated(result: Body<Stub>?) {}

    fun onUserBraceletChecked(result: StatusAndMessage?) {}

    fun onMyProfileLoaded(result: Body<Data>?) {}

    fun onUsersWithoutBraceletLoaded(result: Body<Users>?) {}

    fun onCheckedIn(result: StatusAndMessage?) {}

    fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {}

    fun onWriteNfcBracelet(result: StatusAndMessage?) {}

    fun onReWriteNfcBracelet(result: StatusAndMessage?) {}

    fun onBraceletCleared(result: Body<Stub>?) {}

    fun onAvatarUpdated(result: Body<Stub>?) {}

    fun onProfileDeleted(result: Body<Stub>?) {}

    fun onReportSended(result: StatusAndMessage?) {}

    /**
     * Unlike the others, this receives a bare Stub rather than a Body wrapper.
     */
    fun onLogSended(result: Stub?) {}

    /**
     * Receives a non-null Boolean rather than a response object.
     */
    fun onEmailForBuyProSent(result: Boolean) {}
}
