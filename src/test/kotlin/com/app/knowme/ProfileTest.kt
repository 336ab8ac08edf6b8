/*
 * Drives the signed-in user's own screens against the in-memory server: the profile page, the
 * profile editor and the child editors it opens, avatar upload, private fields and deleting the
 * profile. A test sets up an account through withProfile, then opens the page with myPage and,
 * through editor, the profile editor after it. What the UI does is checked on the server's Account
 * (profile, avatar, mails) and on setting, the app's own copy of the session. Results that arrive
 * later are awaited with waitFor.
 */
package com.app.knowme

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.activities.EditActivity
import com.app.knowme.activities.EditAddressActivity
import com.app.knowme.activities.EditEmergencyActivity
import com.app.knowme.activities.LoginActivity
import com.app.knowme.activities.MainUserActivity
import com.app.knowme.activities.ProfileEditorActivity
import com.app.knowme.activities.UserDetailsActivity
import com.app.knowme.api.getAuthHeader
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import com.app.knowme.ui.NfcHintLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.Account
import java.time.Duration

class ProfileTest : AppTest() {

    /**
     * Name and PIN are written straight into the server's profile; setTariff then replaces the
     * profile with a merged copy, so both carry over.
     */
    private fun withProfile(tariff: String = "free"): Account = signedIn().also {
        it.profile.name = "Ann"
        it.profile.pin = "1234"
        server.setTariff(it.email, tariff)
    }

    /**
     * The page counts as ready only once its params list has an adapter; tests that read rows or
     * buttons right after this rely on that wait.
     */
    private fun myPage(): MainUserActivity = start(MainUserActivity::class.java).also { page ->
        waitFor { page.findViewById<RecyclerView>(R.id.params_rv).adapter != null }
    }

    /**
     * Opens the page before the editor and hands back the account, so a test can check what the
     * editor's Save sent to the server.
     */
    private fun editor(tariff: String = "free"): Pair<Account, ProfileEditorActivity> {
        val account = withProfile(tariff)
        myPage()
        return account to start(ProfileEditorActivity::class.java)
    }

    @Test
    fun myPageShowsMyProfileWithPinAndTheProButtonForTheFreeTariff() {
        val account = withProfile()
        val page = myPage()
        // Rows are the HTML titles the profile list shows, so name and PIN must appear as
        // bold-labelled lines.
        assertTrue(rows(page.findViewById(R.id.params_rv)).containsAll(listOf("<b>Name:</b> Ann", "<b>PIN:</b> 1234")))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.pro_button).visibility)

        // The tariff changes only on the server, so the button is expected to go only after
        // onRefresh reloads the profile, hence the wait.
        server.setTariff(account.email, "pro")
        page.onRefresh()
        waitFor { page.findViewById<View>(R.id.pro_button).visibility == View.GONE }

        page.findViewById<View>(R.id.close_iv).performClick()
        assertEquals(View.GONE, page.findViewById<NfcHintLabel>(R.id.hint).visibility)

        // Logging out from the menu is expected to open LoginActivity and clear isAuth.
        shadowOf(page).clickMenuItem(R.id.menu_logout)
        assertEquals("LoginActivity", startedClass())
        assertFalse(setting.isAuth)
    }

    @Test
    fun aPendingAvatarIsUploadedOnceShown() {
        val account = withProfile()
        val picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // A pending avatar is left in setting before the page starts; the page is expected to
        // upload it, clear tmpAvatar, point img at the server's /avatar/<id>? address and keep the
        // picture in setting.avatar as a PNG data URI.
        setting.tmpAvatar = picture.toBase64()
        myPage()
        waitFor { setting.tmpAvatar == null }
        assertTrue(account.profile.img.contains("/avatar/${account.id}?"))
        assertTrue(setting.avatar!!.startsWith("data:image/png;base64,"))
    }

    @Test
    fun askingForProSendsTheRequest() {
        val account = withProfile()
        val page = myPage()
        // The server answers the pro call by logging a "pro request" mail to the account's email,
        // and the page confirms with the check_your_email snackbar.
        page.findViewById<View>(R.id.pro_button).performClick()
        waitFor { snackbar(page) == app.getString(R.string.check_your_email) }
        assertTrue(server.mails.contains(account.email to "pro request"))
    }

    @Test
    fun editorSavesNameBloodBirthdayPinDonorAndPhone() {
        val (account, editor) = editor("pro")
        type(editor, R.id.name_et, "Anna")
        type(editor, R.id.surname_et, "Berg")
        editor.findViewById<View>(R.id.blood_et).performClick()
        // Picks the third blood group in the list, which the saved profile below must hold as
        // "A+".
        choose(2)
        editor.findViewById<View>(R.id.age_et).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from zero, so 5 is June; only the year 1990 is checked
            // below.
            updateDate(1990, 5, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        editor.findViewById<Switch>(R.id.isDonor_sw).isChecked = true
        type(editor, R.id.phone_et, "1512345")
        editor.findViewById<View>(R.id.phoneCode_tv).performClick()
        // The phone-code dialog is answered with the row that getIdByCode gives for "DE", which
        // must come back as phonecountry "DE".
        choose(com.app.knowme.helpers.getIdByCode(com.app.knowme.helpers.getCountryCodes(), "DE"))

        // A two-digit PIN must be refused on the field with pin_short and nothing saved, so the
        // server's name is still "Ann".
        type(editor, R.id.pin_et, "12")
        click(editor, app.getString(R.string.save))
        assertEquals(app.getString(R.string.pin_short), editor.findViewById<EditText>(R.id.pin_et).error)
        assertEquals("Ann", account.profile.name)

        type(editor, R.id.pin_et, "4321")
        click(editor, app.getString(R.string.save))
        // The save arrives later, so the test waits for the new name before checking the other
        // fields.
        waitFor { account.profile.name == "Anna" }
        with(account.profile) {
            assertEquals(listOf("Berg", "A+", "4321", "1512345", "DE"), listOf(surname, blood, pin, phonenumber, phonecountry))
            assertEquals(true, organ_donor)
            // age holds Unix seconds; times 1000 it gives the milliseconds Calendar takes, whose
            // year must be 1990.
            assertEquals(1990, java.util.Calendar.getInstance().apply { timeInMillis = age!!.toLong() * 1000 }[java.util.Calendar.YEAR])
        }
        assertEquals("Anna", setting.profile.name)
    }

    @Test
    fun theFreeTariffHidesTheProSections() {
        // Without the pro tariff each of these sections must be GONE in the editor.
        val editor = editor().second
        listOf(R.id.phoneContainer_ll, R.id.address_tv, R.id.emergencyContact_tv, R.id.drugs_et, R.id.allergies_et,
            R.id.donor_ll, R.id.privateSetting_tv).forEach { assertEquals(View.GONE, editor.findViewById<View>(it).visibility) }
    }

    /** Opens an editor from the profile editor, lets it run, and hands its result back. */
    private fun <A : Activity> edit(editor: ProfileEditorActivity, opener: Int, type: Class<A>, work: (A) -> Unit) {
        // Robolectric only records the launch the click makes; started() takes that intent, the
        // child is built from it, and the child's Save leaves a result intent that receiveResult
        // hands to the editor as the answer to that same request.
        editor.findViewById<View>(opener).performClick()
        val request = started()
        val child = start(type, request)
        work(child)
        click(child, app.getString(R.string.save))
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(child).resultIntent)
    }

    @Test
    fun medicalTextsComeBackFromTheirEditorAndAreSaved() {
        val (account, editor) = editor("pro")
        edit(editor, R.id.allergies_et, EditActivity::class.java) { allergies ->
            assertEquals(app.getString(R.string.allergies_tv), allergies.findViewById<EditText>(R.id.editText).hint)
            // The hint must be the allergies label, the sign of which text this EditActivity
            // edits.
            type(allergies, R.id.editText, "penicillin")
        }
        // Back in the editor the field shows label and text joined by a space; the text reaches
        // the server only with the editor's Save.
        assertEquals("${app.getString(R.string.allergies_tv)} penicillin", editor.findViewById<TextView>(R.id.allergies_et).text)
        type(editor, R.id.pin_et, "1234")
        click(editor, app.getString(R.string.save))
        waitFor { account.profile.allergies == "penicillin" }
    }

    @Test
    fun emergencyContactComesBackAndIsSaved() {
        val (account, editor) = editor("pro")
        edit(editor, R.id.emergencyContact_tv, EditEmergencyActivity::class.java) { contact ->
            assertFalse(contact.findViewById<EditText>(R.id.phone).isEnabled)
            // Position 1 of people must save as relation "Mother", and position 1 of the country
            // codes as "AF".
            contact.findViewById<Spinner>(R.id.people).setSelection(1)
            contact.findViewById<Spinner>(R.id.countryCode_sp).setSelection(1)
            type(contact, R.id.email, "mum@mail.example")
            type(contact, R.id.phone, "555")
        }
        click(editor, app.getString(R.string.save))
        waitFor { account.profile.econtactrelation == "Mother" }
        with(account.profile) { assertEquals(listOf("mum@mail.example", "555", "AF"), listOf(emergencyEmail, econtactphone, econtactcountry)) }
    }

    @Test
    fun addressComesBackAndIsSaved() {
        val (account, editor) = editor("pro")
        edit(editor, R.id.address_tv, EditAddressActivity::class.java) { address ->
            assertFalse(address.findViewById<EditText>(R.id.city).isEnabled)
            // The city field starts disabled; choosing a country (position 2, saved as "AL") is
            // expected to enable it, later, hence the wait.
            address.findViewById<Spinner>(R.id.country).setSelection(2)
            waitFor { address.findViewById<EditText>(R.id.city).isEnabled }
            type(address, R.id.city, "Tirana")
            type(address, R.id.address1, "Rruga 1")
            type(address, R.id.address2, "Flat 2")
        }
        click(editor, app.getString(R.string.save))
        waitFor { account.profile.addresscity == "Tirana" }
        with(account.profile) { assertEquals(listOf("AL", "Rruga 1", "Flat 2"), listOf(addresscountry, addressline1, addressline2)) }
    }

    @Test
    fun privateFieldsAreSavedAndLeftOffThePublicCard() {
        val (account, editor) = editor("pro")
        // Blood is given a value on the server so that hiding it can be seen on the public card.
        account.profile.blood = "B+"
        editor.findViewById<View>(R.id.privateSetting_tv).performClick()
        // Ticks items 0 and 4 of the private-settings dialog and confirms it; the server must then
        // mark name and blood private.
        choose(0)
        choose(4)
        press(DialogInterface.BUTTON_POSITIVE)
        click(editor, app.getString(R.string.save))
        waitFor { account.profile.preferences!!.privateFields.name }
        assertTrue(account.profile.preferences!!.privateFields.blood)

        var card: UserInfo? = null
        // Reads the public card through getPublicData; the server leaves the PIN and private
        // fields out of it, so name and blood arrive null while the surname, not private, stays
        // "".
        UserPresenterImpl(app, object : UserListener {
            override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
                card = result!!.data.user
            }
        }).getPublicData(CheckInId(account.id, null, null))
        waitFor { card != null }
        assertNull(card!!.name)
        assertNull(card!!.blood)
        assertEquals("", card!!.surname)
    }

    @Test
    fun aNewAvatarIsScaledCroppedAndSent() {
        // Picasso hands over what it decoded in batches, 200 ms later by Robolectric's clock.
        fun waitForAvatar(screen: Activity, width: Int) = waitFor {
            // Advancing the clock on each poll lets Picasso deliver; the check passes only once
            // the shown bitmap has the given width.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200))
            (screen.findViewById<ImageView>(R.id.user_img).drawable as? BitmapDrawable)?.bitmap?.width == width
        }
        // The editor opens on an older avatar, which its Save must not put back.
        val account = withProfile()
        // Uploads a 4×4 avatar through the presenter first, so the editor opens on that picture
        // and its later Save can be checked not to bring back the old img.
        UserPresenterImpl(app, object : UserListener {}).updateAvatar(getAuthHeader(app)!!, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).toBase64())
        waitFor { account.avatar != null }
        myPage()
        val editor = start(ProfileEditorActivity::class.java)
        waitForAvatar(editor, 4)
        // With all three granted, the permission request calls back at once, with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        editor.findViewById<View>(R.id.user_img).performClick()
        // Choice 0 is expected to launch the camera, checked by the ACTION_IMAGE_CAPTURE intent.
        choose(0)
        val camera = started()
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // A cancelled capture comes first and must not stop the later OK result on the same
        // request from being handled.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_CANCELED, Intent())
        // The 1000×2400 camera picture is expected to be shown as 500×500, scaled and cropped, and
        // its upload to give img the server's /avatar/<id>? address.
        val photo = Bitmap.createBitmap(1000, 2400, Bitmap.Config.ARGB_8888)
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", photo))
        waitFor { snackbar(editor) == app.getString(R.string.image_loaded) }
        val img = account.profile.img
        assertTrue(img.contains("/avatar/${account.id}?"))
        val shown = (editor.findViewById<ImageView>(R.id.user_img).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(500, 500), listOf(shown.width, shown.height))

        // Saving the name afterwards must leave img as the upload set it.
        type(editor, R.id.name_et, "Anna")
        click(editor, app.getString(R.string.save))
        waitFor { account.profile.name == "Anna" }
        assertEquals(img, account.profile.img)
        // Signs out and scans the account's bracelet from the login screen; the card it opens must
        // show the uploaded avatar at its 500 width, fetched from the server.
        setting.logout()
        controller(LoginActivity::class.java).scan(bracelet(account.id))
        val card = start(UserDetailsActivity::class.java, started())
        waitForAvatar(card, 500)
    }

    @Test
    fun deletingMyProfileRemovesItAndEndsTheSession() {
        val (account, editor) = editor()
        // Removing the profile asks for confirmation; after it the server must drop the account,
        // the session must end and the editor must finish.
        click(editor, app.getString(R.string.remove_profile))
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { server.account(account.email) == null }
        waitFor { !setting.isAuth }
        assertTrue(editor.isFinishing)
    }
}
