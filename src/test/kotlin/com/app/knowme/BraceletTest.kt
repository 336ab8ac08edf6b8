/*
 * Exercises the NFC bracelet flows through real screens: writing the signed-in user's link to an
 * empty tag and reading it back on each screen. It also covers public and full cards, bracelet
 * links, card row actions, incident reports and PIN access. The admin's bind, rewrite and clear
 * flows are tested as well. Tags are NfcTag objects from stubs; scan feeds a tag's discovered
 * intent to a running activity, and written reads back the URI in its first record. A bracelet
 * holds a URL ending in a user id, so tests compare that suffix with server accounts and check
 * server effects through accounts, checkIns and reports.
 */
package com.app.knowme

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.activities.AdminActivity
import com.app.knowme.activities.HookActivity
import com.app.knowme.activities.LoginActivity
import com.app.knowme.activities.MainUserActivity
import com.app.knowme.activities.MedicActivity
import com.app.knowme.activities.SignUpActivity
import com.app.knowme.activities.TaskmasterActivity
import com.app.knowme.activities.UserDetailsActivity
import com.app.knowme.adapters.ParamsAdapter
import com.app.knowme.adapters.WorkersAdapter
import com.app.knowme.models.Company
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Account
import stubs.NfcTag

class BraceletTest : AppTest() {

    @Test
    fun myIdIsWrittenToAnEmptyBraceletAndReadBackOnEveryScreen() {
        val me = signedIn()
        val page = controller(MainUserActivity::class.java)
        // A tag with only NFC-A technology carries no NDEF data, so scanning it on the main screen
        // ends in the error snackbar.
        val noNdef = Tag(nextTagId(), intArrayOf(TagTechnology.NFC_A), arrayOf(Bundle()), 1, 0L, NfcTag(nextTagId()))
        page.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, noNdef))
        waitFor { snackbar(page.get()) == app.getString(R.string.error) }

        // An empty NDEF tag scanned on the signed-in main screen gets the user's own link written
        // to it.
        val tag = NfcTag(nextTagId())
        controller(MainUserActivity::class.java).scan(tag)
        assertEquals("https://api.medcard.example/user/${me.id}", written(tag))

        // Scanned again, the now written tag opens the card of the same id on the main and medic
        // screens.
        controller(MainUserActivity::class.java).scan(tag)
        assertEquals(me.id, cardOf(started())._id)
        controller(MedicActivity::class.java).scan(tag)
        assertEquals(me.id, cardOf(started())._id)
        // On the foreman screen the scan checks the person in instead of opening a card.
        controller(TaskmasterActivity::class.java).scan(tag)
        waitFor { server.checkIns.any { it["id"] == me.id } }
        // Signed out, the login and sign-up screens still open the card.
        setting.logout()
        controller(LoginActivity::class.java).scan(tag)
        assertEquals(me.id, cardOf(started())._id)
        controller(SignUpActivity::class.java).scan(tag)
        assertEquals(me.id, cardOf(started())._id)
    }

    @Test
    fun aBraceletOpensThePublicCardWhenSignedOutAndThePatientCardWhenSignedIn() {
        val ann = person()
        // Signed out, the bracelet opens the public card, which leaves the PIN out.
        controller(LoginActivity::class.java).scan(bracelet(ann.id))
        val public = cardOf(started())
        assertEquals("Ann", public.name)
        assertNull(public.pin)

        // Signed in, the full card carries the PIN, and the noForMedic view is hidden.
        signedIn()
        controller(MainUserActivity::class.java).scan(bracelet(ann.id))
        val full = start(UserDetailsActivity::class.java, started())
        assertEquals("1234", full.patient.pin)
        assertEquals(View.GONE, full.findViewById<View>(R.id.noForMedic).visibility)
    }

    @Test
    fun aBraceletLinkOpensTheCard() {
        val link = Uri.parse("https://api.medcard.example/user/${person().id}")
        // The manifest must route a browsable view intent for the bracelet URL to HookActivity.
        val handler = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), 0)!!
        assertEquals(HookActivity::class.java.name, handler.activityInfo.name)

        start(HookActivity::class.java, Intent(Intent.ACTION_VIEW, link))
        assertEquals("Ann", cardOf(started()).name)

        // An id the server does not know shows the error message view.
        val unknown = start(HookActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://api.medcard.example/user/nobody")))
        waitFor { unknown.findViewById<TextView>(R.id.error_message).visibility == View.VISIBLE }
    }

    /**
     * Puts the profile's string form in the data extra, which cardOf parses back with Gson.
     */
    private fun card(info: Account, intent: Intent = Intent()): UserDetailsActivity =
        start(UserDetailsActivity::class.java, intent.putExtra("data", info.profile.toString()))

    private fun row(card: Activity, index: Int): View = item(card.findViewById(R.id.params_rv), index)

    @Test
    fun cardRowsCallWriteAndBrowse() {
        val ann = person().apply {
            profile.company = Company("c1", "Clinic", "https://clinic.example")
            profile.phonenumber = "5551234"
            profile.phonecountry = "DE"
            profile.econtactphone = "5550000"
            profile.econtactcountry = "FR"
        }
        val card = card(ann)
        // The phone row joins the dial code of DE to the number, so 5551234 shows as +49 5551234.
        assertEquals(listOf("<b>Name:</b> Ann", "<b>Company:</b> Clinic", "<b>Phone:</b> +49 5551234", "<b>Email:</b> ${ann.email}"),
            rows(card.findViewById(R.id.params_rv)).take(4))

        // The company row answers on its icon and opens the company's site.
        row(card, 1).findViewById<View>(R.id.icon).performClick()
        assertEquals("https://clinic.example", started().dataString)

        // Without CALL_PHONE the first tap requests the permission; after the grant the same tap
        // starts a call with the space removed, tel:+495551234.
        row(card, 2).performClick()
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(card).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        row(card, 2).performClick()
        assertEquals(Intent(Intent.ACTION_CALL, Uri.parse("tel:+495551234")).toUri(0), started().toUri(0))

        // The email row starts a chooser wrapping an intent addressed to the person.
        row(card, 3).performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(ann.email, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        // The emergency contact row dials with the FR code, so 5550000 becomes tel:+335550000.
        row(card, 4).findViewById<View>(R.id.icon).performClick()
        assertEquals("tel:+335550000", started().dataString)

        // A holder that showed the email row, reused for the company row, answers on its icon only.
        val list = card.findViewById<RecyclerView>(R.id.params_rv)
        val adapter = list.adapter as ParamsAdapter
        // Binding the email row and then the company row to one holder must not leave the email
        // row's click on the whole row.
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, 3)
        adapter.onBindViewHolder(holder, 1)
        shadowOf(app).clearNextStartedActivities()
        holder.itemView.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anIncidentReportCarriesWhereAndWho() {
        val me = signedIn()
        val ann = person()
        val card = card(ann)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A GPS fix at 52.5, 13.4 and both location permissions are in place before the report is
        // clicked.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4 })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        click(card, app.getString(R.string.report_incident))
        waitFor { snackbar(card) == "Report sent!" }
        // The report carries the reporter's id, the person's id and the coordinates as text.
        assertTrue(server.reports.any { it["by"] == me.id && it["id"] == ann.id && it["lat"] == "52.5" && it["lng"] == "13.4" })
        // Signed out, the report is still sent, with no reporter id.
        setting.logout()
        val signedOut = card(ann)
        click(signedOut, app.getString(R.string.report_incident))
        waitFor { snackbar(signedOut) == "Report sent!" }
        assertTrue(server.reports.any { it["by"] == null && it["id"] == ann.id })
    }

    @Test
    fun theRightPinOpensTheFullCard() {
        // Blood is marked private, so the signed-out card opened from a scan leaves its row out.
        val ann = person().apply { profile.preferences!!.privateFields.blood = true; profile.blood = "0-" }
        setting.logout()
        controller(LoginActivity::class.java).scan(bracelet(ann.id))
        val card = start(UserDetailsActivity::class.java, started())
        assertFalse(rows(card.findViewById(R.id.params_rv)).contains("<b>Blood:</b> 0-"))

        fun enterPin(pin: String) {
            click(card, app.getString(R.string.full_access))
            // Finds the first EditText anywhere in the dialog's view tree, searching depth first.
            fun input(view: View): EditText? = view as? EditText
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { input(group.getChildAt(it)) } }
            input(dialog().window!!.decorView)!!.setText(pin)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        // A wrong PIN gives the error snackbar and the wrong pin toast.
        enterPin("9999")
        waitFor { snackbar(card) == app.getString(R.string.error) }
        assertEquals("wrong pin", toast())
        // The right PIN reloads the rows, now including the private blood value.
        enterPin("1234")
        waitFor { rows(card.findViewById(R.id.params_rv)).contains("<b>Blood:</b> 0-") }
    }

    private fun waiting(admin: AdminActivity): WorkersAdapter {
        // Waits until the admin's waiting list has at least one row, since it fills from a server
        // reply.
        waitFor { admin.findViewById<RecyclerView>(R.id.workers).adapter?.itemCount ?: 0 > 0 }
        return admin.findViewById<RecyclerView>(R.id.workers).adapter as WorkersAdapter
    }

    @Test
    fun adminBindsTheFirstWaitingUserToAnEmptyBracelet() {
        signedIn("admin")
        val bob = person("Bob").apply { bracelet = "B0" }
        // Only create is run on this admin screen, yet scanning Bob's bracelet still opens his
        // card.
        Robolectric.buildActivity(AdminActivity::class.java).create().scan(bracelet(bob.id))
        assertEquals(bob.id, cardOf(started())._id)
        // A person without a bracelet, so that the waiting list has an entry.
        person()
        val admin = controller(AdminActivity::class.java)
        val first = waiting(admin.get()).workers[0].id
        val tag = NfcTag(nextTagId())
        admin.scan(tag)
        waitFor { tag.message != null }
        assertEquals("https://api.medcard.example/user/$first", written(tag))
        // The server stores the tag id as two uppercase hex digits per byte: bytes 4, 7, 0x5A,
        // 0x11 give 04075A11.
        assertEquals(tag.tag.id.joinToString("") { "%02X".format(it) }, server.accounts.first { it.id == first }.bracelet)
        // The bound user leaves the waiting list.
        assertTrue(waiting(admin.get()).workers.none { it.id == first })
    }

    @Test
    fun adminAsksBeforeRewritingABraceletOfAnotherPersonThenRewritesOnTheNextScan() {
        signedIn("admin")
        val bob = person("Bob").apply { bracelet = "OLD" }
        person()
        val admin = controller(AdminActivity::class.java)
        val first = waiting(admin.get()).workers[0].id
        val tag = bracelet(bob.id)
        // A tag with another person's link makes the admin screen ask first, with that person's id
        // in the message.
        admin.scan(tag)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.this_nfc_tag_already_has_an_id) + bob.id, dialogMessage())
        // Confirming and scanning again writes the first waiting user's link and unbinds Bob.
        press(DialogInterface.BUTTON_POSITIVE)
        admin.scan(tag)
        waitFor { written(tag).endsWith(first) }
        assertNull(bob.bracelet)
        assertNotNull(server.accounts.first { it.id == first }.bracelet)
    }

    @Test
    fun adminClearsABracelet() {
        signedIn("admin")
        val bob = person("Bob").apply { bracelet = "B1" }
        val admin = controller(AdminActivity::class.java)
        // Clear mode shows the stopClear view until a bracelet is cleared.
        shadowOf(admin.get()).clickMenuItem(R.id.menu_clear_bracelet)
        assertEquals(View.VISIBLE, admin.get().findViewById<View>(R.id.stopClear).visibility)
        val tag = bracelet(bob.id)
        // Clearing unbinds Bob on the server and leaves a plain-text record on the tag.
        admin.scan(tag)
        waitFor { bob.bracelet == null && tag.message!!.records[0].toMimeType() == "text/plain" }
        assertEquals(View.GONE, admin.get().findViewById<View>(R.id.stopClear).visibility)

        shadowOf(admin.get()).clickMenuItem(R.id.menu_clear_bracelet)
        // The stop button leaves clear mode without any scan.
        click(admin.get(), app.getString(R.string.stop_clear))
        assertEquals(View.GONE, admin.get().findViewById<View>(R.id.stopClear).visibility)
    }

    @Test
    fun adminBindsFromACardAfterConfirmingAndRefusesASecondBracelet() {
        signedIn("admin")
        val bob = person("Bob").apply { bracelet = "B2" }
        person()
        val admin = start(AdminActivity::class.java)
        val list = admin.findViewById<RecyclerView>(R.id.workers)
        val first = waiting(admin).workers[0].id
        // A tap on a waiting row opens that user's card, marked as opened from the admin screen.
        item(list, 0).performClick()
        val opened = started()
        assertTrue(opened.getBooleanExtra("isFromAdmin", false))
        assertEquals(first, cardOf(opened)._id)

        val card = controller(UserDetailsActivity::class.java, opened)
        val tag = bracelet(bob.id)
        // A bracelet bound to someone else makes the card ask first; the scan after confirming
        // writes this user's link.
        card.scan(tag)
        assertEquals(app.getString(R.string.bracelet_contains_user), dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        card.scan(tag)
        waitFor { written(tag).endsWith(first) }
        assertNull(bob.bracelet)

        // Once this user has a bracelet, another empty tag is refused with
        // bracelet_already_recorded_error.
        card.scan(NfcTag(nextTagId()))
        waitFor { snackbar(card.get()) == app.getString(R.string.bracelet_already_recorded_error) }
    }

    /**
     * A tag holding one NDEF text record in the given language.
     */
    private fun text(content: String, language: String = "en") = NfcTag(nextTagId(), NdefMessage(NdefRecord.createTextRecord(language, content)))

    @Test
    fun tagContentThatIsNoBraceletIsOfferedToCopyOrOpen() {
        val login = controller(LoginActivity::class.java)
        // A web link that is not a bracelet is offered in a dialog, and the positive answer opens
        // it.
        login.scan(text("https://shop.example/item"))
        assertEquals(app.getString(R.string.incorrect_content_title), dialogTitle())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW, started().action)

        // This host gets its own dialog title, and the negative answer opens the link directly.
        login.scan(text("https://crp.st/abc"))
        assertEquals("Link from another app", dialogTitle())
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("https://crp.st/abc", started().dataString)

        // Plain text is copied to the clipboard on the positive answer, here with an en-US record.
        login.scan(text("locker 12", "en-US"))
        press(DialogInterface.BUTTON_POSITIVE)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("locker 12", clipboard.primaryClip!!.getItemAt(0).text)

        // No app opens a link without a scheme: nothing opens, and the app goes on.
        shadowOf(app).checkActivities(true)
        login.scan(text("see http docs"))
        press(DialogInterface.BUTTON_POSITIVE)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun adminOffersToCopyOrRewriteOtherContent() {
        signedIn("admin")
        person()
        val admin = controller(AdminActivity::class.java)
        val first = waiting(admin.get()).workers[0].id
        val tag = text("https://shop.example/item")
        admin.scan(tag)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.incorrect_content_title), dialogTitle())
        // On the admin screen the neutral answer is the rewrite choice, confirmed by the
        // rewrite_to_start_toast snackbar.
        press(DialogInterface.BUTTON_NEUTRAL)
        waitFor { snackbar(admin.get()) == app.getString(R.string.rewrite_to_start_toast) }
        // Nothing is written before the answer; the next scan rewrites the tag for the first one.
        assertEquals("text/plain", tag.message!!.records[0].toMimeType())
        assertNull(server.accounts.first { it.id == first }.bracelet)
        // The next scan replaces the text with the first waiting user's link.
        admin.scan(tag)
        waitFor { tag.message!!.records[0].toMimeType() != "text/plain" }
        assertEquals("https://api.medcard.example/user/$first", written(tag))
    }
}
