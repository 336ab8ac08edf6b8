/*
 * Declares the user-account operations a presenter must offer: profile, avatar and account
 * deletion, check-ins, NFC bracelet handling, patient and public data lookups, reports and logs.
 * Most methods take a headers map first, nullable in seven of them; getPublicData, sendLog,
 * getDataByPin and sendEmailForBuyPro take none.
 */
package com.app.knowme.presenters.interfaces

import com.app.knowme.models.CheckInId
import com.app.knowme.models.UserBracelet

interface UserPresenter {
    fun createUser(headers: Map<String, String>)
    fun updateProfile(headers: Map<String, String>, jsonProfile: String)
    fun checkIn(headers: Map<String, String>?, _id: CheckInId?)
    fun getMyProfile(headers: Map<String, String>)
    fun getUsersWithoutBracelet(headers: Map<String, String>?)
    fun checkUserBracelet(headers: Map<String, String>?, bracelet: UserBracelet?)
    fun writeNfcBracelet(headers: Map<String, String>?, bracelet: UserBracelet?)
    fun reWriteNfcBracelet(headers: Map<String, String>?, bracelet: UserBracelet?)
    fun clearBracelet(header: Map<String, String>, id: String)
    fun getPatientData(headers: Map<String, String>?, _id: CheckInId?)
    fun getPublicData(_id: CheckInId)
    fun updateAvatar(headers: Map<String, String>, base64: String)
    fun deleteMe(headers: Map<String, String>)
    /**
     * Coordinates are passed as strings, not numbers.
     */
    fun sendReport(headers: Map<String, String>?, lat: String, lng: String, id: String)
    fun sendLog(log: String)
    fun getDataByPin(pin: String, id: String)
    fun sendEmailForBuyPro(email: String)
}
