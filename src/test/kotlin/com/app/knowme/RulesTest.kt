/*
 * Checks rules of the profile model, the bracelet URL helper, the waiting-users adapter and the
 * settings directly, without opening app screens. The activity serves only as a context, built the
 * first time a test uses it, and info gives a server account's profile to edit.
 */
package com.app.knowme

import android.app.Activity
import android.view.View
import com.app.knowme.adapters.WorkersAdapter
import com.app.knowme.models.Company
import com.app.knowme.models.UserInfo
import com.app.knowme.models.Worker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.Calendar

class RulesTest : AppTest() {

    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun info(edit: UserInfo.() -> Unit) = server.addAccount(email(), "secret").profile.apply(edit)

    @Test
    fun aCardShowsFilledRowsOnlyAndThePinOnlyInThePrivateView() {
        val person = info {
            name = "Ann"
            surname = "null"
            company = Company(name = "")
            blood = ""
            medications = ""
            addresscountry = "DE"
            addresscity = "Berlin"
            addressline1 = "Main St 1"
        }
        // Only filled fields become rows: the text "null", an empty company name and empty blood
        // give none, empty medications still shows, and there is no address row without
        // addressline2.
        val rows = person.getListForShow(activity).map { it.title }
        assertEquals(listOf("<b>Name:</b> Ann", "<b>Email:</b> ${person.email}", "<b>Medications:</b> "), rows)
        // The private view adds the PIN as its last row, empty for this account.
        assertEquals("<b>PIN:</b> ", person.getListForShow(activity, true).last().title)

        person.addressline2 = "Flat 3"
        assertTrue(person.getListForShow(activity).map { it.title }.contains("<b>Address:</b> DE, Berlin, Main St 1, Flat 3"))
    }

    @Test
    fun ageCountsFullYearsAroundTheBirthday() {
        // Gives a birth date as Unix seconds, the given years and days before now.
        fun bornYearsAgo(years: Int, days: Int) = Calendar.getInstance().apply {
            add(Calendar.YEAR, -years)
            add(Calendar.DAY_OF_YEAR, days)
        }.timeInMillis.div(1000).toString()
        assertEquals("30", UserInfo.getFullYearsFromUnixtime(bornYearsAgo(30, 0)))
        // Born 30 years and one day ago, the person has completed 30 years; with the birthday one
        // day ahead, the age is still 29.
        assertEquals("30", UserInfo.getFullYearsFromUnixtime(bornYearsAgo(30, -1)))
        assertEquals("29", UserInfo.getFullYearsFromUnixtime(bornYearsAgo(30, 1)))
    }

    @Test
    fun anIdIsReadFromTheBraceletUrlOnly() {
        // The id after /user/ is read with or without the https scheme on the api host; another
        // host or null gives null.
        assertEquals("abc123", getIdFromUrl("api.medcard.example/user/abc123"))
        assertEquals("abc123", getIdFromUrl("https://api.medcard.example/user/abc123"))
        assertNull(getIdFromUrl("https://shop.example/user/abc123"))
        assertNull(getIdFromUrl(null))
    }

    @Test
    fun waitingUsersAreListedOnceAndTakenFromTheTop() {
        // A repeated id "1" is not added again; removeFirst hands out ids from the top and "" once
        // the list is empty.
        val adapter = WorkersAdapter(activity, mutableListOf(), View(activity))
        adapter.addWorker(Worker("1", "Ann", null))
        adapter.addWorker(Worker("2", "Bob", "Ray"))
        adapter.addWorker(Worker("1", "Ann again", null))
        assertEquals(listOf("1", "2"), adapter.workers.map { it.id })
        assertEquals("1", adapter.removeFirst())
        assertEquals("2", adapter.removeFirst())
        assertEquals("", adapter.removeFirst())
    }

    @Test
    fun aStoredLocationKeepsLatitudeBeforeLongitude() {
        // The stored pair is read as latitude first, then longitude.
        setting.location = listOf("55.75", "37.61")
        assertEquals(listOf("55.75", "37.61"), listOf(setting.latitude, setting.longitude))
    }

    @Test
    fun aSignedOutSessionHasTheFailRoleAndNoToken() {
        // While signed out, role and token read "fail" whatever was stored; once isAuth is set the
        // stored role reads back, and isConfirmed stays false.
        setting.role = "admin"
        assertEquals("fail", setting.role)
        assertEquals("fail", setting.token)
        setting.isAuth = true
        assertEquals("admin", setting.role)
        assertFalse(setting.isConfirmed)
    }
}
