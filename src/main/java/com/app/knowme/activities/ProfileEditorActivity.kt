/*
 * Lets the signed-in user view and edit their profile. The activity keeps one UserInfo in memory,
 * filled first from the locally stored profile and then replaced by the server copy once
 * UserPresenterImpl reports it through the UserListener callbacks. toUI writes that object into
 * the views and fromUI reads the typed fields back into it. Longer medical texts, the emergency
 * contact and the address are edited in other activities, and onActivityResult merges their
 * results. Saving checks the PIN, stores the profile locally and sends it to the server; avatar
 * changes and account deletion use their own presenter calls.
 */
package com.app.knowme.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.app.knowme.R
import com.app.knowme.api.getAuthHeader
import com.app.knowme.helpers.Setting
import com.app.knowme.helpers.getCountryByCode
import com.app.knowme.helpers.getCountryByPhoneCode
import com.app.knowme.helpers.getCountryCodes
import com.app.knowme.getMaxMilisecondsLimit
import com.app.knowme.getMinMilisecondsLimit
import com.app.knowme.hideKeyboard
import com.app.knowme.setCustomToolbar
import com.app.knowme.toBase64
import com.app.knowme.models.Body
import com.app.knowme.models.Data
import com.app.knowme.models.Stub
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile_editor.*

import java.util.Calendar

class ProfileEditorActivity : AppCompatActivity(),  UserListener {

    /**
     * Lazy, so the Setting is built only once the activity exists as a Context. It supplies the
     * stored profile, the pro flag and logout.
     */
    val setting by lazy { Setting(this) }

    /**
     * Working copy of the profile that every editor on this screen writes into. It is assigned in
     * onCreate and replaced by onMyProfileLoaded.
     */
    private lateinit var user: UserInfo

    /**
     * Birth date as seconds since the epoch, kept as a string, with "0" meaning not set. toUI
     * shows such a value with the not-exist text.
     */
    private var date = "0"
    /**
     * Chosen blood type, kept apart from the label text, which carries a prefix. fromUI copies it
     * into user.
     */
    private var bloodType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_editor)

        // Must come before toUI, which reads user; reading the lateinit property before this line
        // would throw.
        user = setting.profile

        hideKeyboard()

        // An exception from any step in this block is dropped, and the steps after it do not run.
        try {
            toUI()

            // Fetches the server copy. The answer comes back in onMyProfileLoaded, which stores it
            // and redraws the form, so the cached values shown just before may be replaced.
            UserPresenterImpl(this, this).getMyProfile(getAuthHeader(this)!!)
            supportActionBar.setCustomToolbar(R.layout.toolbar, false)

        } catch (ignore: Exception) {}

        // Non-pro users get the reduced form.
        if (!setting.isProVersion) {
            hideProParams()
        }

        pin_et.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            // Clears the short-PIN error set by saveChanges as soon as the user starts changing
            // the text.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                pin_et.error = null
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_profile_menu, menu)
        return true
    }

    /**
     * Both the cancel item and the toolbar home arrow close the screen without saving. Every item
     * is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.menu_cancel_edit -> finish()
            android.R.id.home -> finish()
        }
        return true
    }

    /**
     * Copies the editable fields into user and returns that same object, not a new one. The longer
     * texts, address and emergency fields are already in user because onActivityResult writes them
     * there directly.
     */
    private fun fromUI(): UserInfo {
        user.name = name_et.text.toString()
        user.surname = surname_et.text.toString()
        user.blood = bloodType
        user.age = date
        user.pin = pin_et.text.toString()
        user.organ_donor = isDonor_sw.isChecked
        user.phonenumber = phone_et.text.toString()

        val countryCodes = getCountryCodes()

        // The prefix text is turned back into a country code for storage, unless the stored
        // country already has that prefix (several countries share one).
        if (getCountryByCode(countryCodes, user.phonecountry ?: "").phoneCode != phoneCode_tv.text.toString())
            user.phonecountry = getCountryByPhoneCode(countryCodes, phoneCode_tv.text.toString()).countryCode

        return user
    }

    /**
     * Fills every view from user and also resets bloodType and date from it, so it must run after
     * any change to user that should be shown. Any exception skips the remaining assignments.
     */
    private fun toUI() {
        try {
            Picasso.get()
                    .load(user.img)
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(user_img)

            name_et.setText(nullHandler(user.name))
            surname_et.setText(nullHandler(user.surname))
            bloodType = user.blood ?: ""
            date = user.age ?: "0"

            // Shows "empty" when blood is null, blank or the text "null". For example, a stored
            // "A+" gives the blood label followed by A+.
            blood_et.text = "${getString(R.string.blood)}${if(nullHandler(user.blood) == "") "empty" else nullHandler(user.blood)}"
            // An age that is missing, not a number, or 0 shows the not-exist text. Otherwise the
            // stored seconds value is turned into full years.
            age_et.text = "${getString(R.string.age)}${
            if((user.age?.toLongOrNull() ?: 0L) == 0L) {
                getString(R.string.not_exsist)
            } else {
                UserInfo.getFullYearsFromUnixtime(user.age!!)
            }}"
            pin_et.setText(user.pin)
            isDonor_sw.isChecked = user.organ_donor ?: false


            vaccinations_et.text = getString(R.string.vaccinations) + " " + nullHandler(user.vaccinations)
            medicalDevices_et.text = getString(R.string.medic_devices) + " " + nullHandler(user.medical_devices)
            allergies_et.text = getString(R.string.allergies_tv) + " " + nullHandler(user.allergies)
            drugs_et.text = getString(R.string.drugs) + " " + nullHandler(user.medications)
            history_et.text = getString(R.string.mhistory_tv) + " " + nullHandler(user.mhistory)

            phone_et.setText(user.phonenumber)
            // The stored country code is mapped to its dialing prefix for display; fromUI maps the
            // shown prefix back.
            phoneCode_tv.text = getCountryByCode(getCountryCodes(), user.phonecountry ?: "").phoneCode

            emergencyContact_tv.text = "${getString(R.string.emergency_contact)} ${nullHandler(user.econtactrelation)}"

            address_tv.text = "${getString(R.string.address)} ${nullHandler(getCountryByCode(getCountryCodes(), user.addresscountry ?: "").name)} ${nullHandler(user.addresscity)}"

        } catch (ignore: Exception) {}
    }

    /**
     * Receives the server profile; a null result leaves the cached data on screen. The profile is
     * stored in setting before it is shown.
     */
    override fun onMyProfileLoaded(result: Body<Data>?) {
        if(result == null) {
            return
        }

        try {
            val user = result.data.user

            setting.profile = user
            this.user = user

            toUI()
        } catch (ignore: Exception) {}
    }

    /**
     * Treats both null and the literal text "null" as empty, so neither appears in labels.
     */
    private fun nullHandler(data: String?) = if(data == null || data == "null") "" else data

    /**
     * Click handler for the save button; the View argument is not used.
     */
    fun saveClick(v: View) {
        saveChanges()
    }

    /**
     * Hides the phone, address, emergency, medical, donor and privacy views. Their values stay in
     * user and are still part of what saveChanges sends.
     */
    private fun hideProParams() {
        phoneContainer_ll.visibility = View.GONE
        address_tv.visibility = View.GONE
        emergencyContact_tv.visibility = View.GONE
        drugs_et.visibility = View.GONE
        vaccinations_et.visibility = View.GONE
        medicalDevices_et.visibility = View.GONE
        history_et.visibility = View.GONE
        allergies_et.visibility = View.GONE
        donor_ll.visibility = View.GONE
        privateSetting_tv.visibility = View.GONE
    }

    private fun saveChanges() {
        try {
            pin_et.error = null

            // PINs shorter than four characters are rejected before anything is stored or sent.
            // For example, "123" sets the error and returns.
            if(pin_et.text.toString().length < 4) {
                pin_et.error = getString(R.string.pin_short)
                return
            }

            val user = fromUI()
            // The local copy is written before the server call is made.
            setting.profile = user

            // The profile's toString text is the request body.
            UserPresenterImpl(this, this).updateProfile(getAuthHeader(this)!!, user.toString())

            Snackbar.make(container, R.string.saved_changes, Snackbar.LENGTH_SHORT).show()

            // The screen closes right after the request starts, without waiting for
            // onProfileUpdated.
            finish()

        } catch (ex: Exception) {
            Log.e("test", ex.localizedMessage ?: "ERROR")
        }
    }

    /**
     * On a non-null result the form is read again and stored locally.
     */
    override fun onProfileUpdated(result: Body<Stub>?) {
        if (result == null) {
            return
        }

        try {
            setting.profile = fromUI()

        } catch (ignore: Exception) {}
    }

    /**
     * Asks for camera and storage permissions first. Only when they are granted does the chooser
     * appear: item 0 takes a photo and item 1 picks an image, and both answers arrive in
     * onActivityResult.
     */
    fun setAvatar(v: View) {
        askPermission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            val array = arrayOf(getString(R.string.camera), getString(R.string.galery))
            val builder = AlertDialog.Builder(this)

            builder.setItems(array) { dialog, which ->
                when(which) {
                    0 -> {
                        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        startActivityForResult(cameraIntent, REQUEST_CAMERA)
                    }
                    1 -> {
                        val intent = Intent()
                        intent.type = "image/*"
                        intent.action = Intent.ACTION_GET_CONTENT
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICTURE)
                    }
                }
                dialog.dismiss()
            }
            builder.show()
        }.onDeclined { e ->
            if(e.hasDenied()) {
                // A plain denial offers to ask for the permissions again.
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.accept_perms)
                builder.setPositiveButton(R.string.yes) { alertDialog, _ ->
                    e.askAgain()
                    alertDialog.dismiss()
                }

                builder.show()
            }

            if(e.hasForeverDenied()) {
                // A permanent denial means the system no longer shows the prompt, so the dialog
                // sends the user to the app's settings page instead.
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.accept_perms)
                builder.setPositiveButton(R.string.yes) { alertDialog, _ ->
                    e.goToSettings()
                    alertDialog.dismiss()
                }
                builder.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are handled when data is present and the other screen did not cancel.
        if(data != null && resultCode == RESULT_OK) {
            // Results are routed by the request code each launcher used.
            when(requestCode) {
                REQUEST_CAMERA -> {
                    // The camera returns a small bitmap in the "data" extra rather than a file.
                    val imageBitmap = data.extras?.get("data") as Bitmap
                    user_img.setImageBitmap(imageBitmap)
                    // updateAvatar reads the image back from user_img, so the image has to be set
                    // first.
                    updateAvatar()
                }
                REQUEST_PICTURE -> {
                    user_img.setImageURI(data.data)
                    updateAvatar()
                }

                REQUEST_DRUGS -> {
                    // Each text editor returns its result under "value". The result is written
                    // into user and the form is redrawn; the same applies to the four cases below.
                    user.medications = data.getStringExtra("value")!!
                    toUI()
                }
                REQUEST_VACCINATIONS -> {
                    user.vaccinations = data.getStringExtra("value")!!
                    toUI()
                }
                REQUEST_HISTORY -> {
                    user.mhistory = data.getStringExtra("value")!!
                    toUI()
                }
                REQUEST_MEDIC_DEVICES -> {
                    user.medical_devices = data.getStringExtra("value")!!
                    toUI()
                }
                REQUEST_ALLERGIES -> {
                    user.allergies = data.getStringExtra("value")!!
                    toUI()
                }
                REQUEST_EMERGENCY -> {
                    // The emergency editor returns a whole profile as JSON under "user". Only the
                    // four emergency-contact fields are taken from it.
                    val userTemp = Gson().fromJson(data.getStringExtra("user"), UserInfo::class.java)

                    user.econtactrelation = userTemp.econtactrelation
                    user.emergencyEmail = userTemp.emergencyEmail
                    user.econtactphone = userTemp.econtactphone
                    user.econtactcountry = userTemp.econtactcountry

                    toUI()
                }

                REQUEST_ADDRESS -> {
                    // The same pattern as the emergency case, but only the address country, city
                    // and two address lines are copied.
                    val userTemp = Gson().fromJson(data.getStringExtra("user"), UserInfo::class.java)

                    user.addresscountry = userTemp.addresscountry
                    user.addresscity = userTemp.addresscity
                    user.addressline1 = userTemp.addressline1
                    user.addressline2 = userTemp.addressline2

                    toUI()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Takes the bitmap now shown in user_img, shrinks wide images, crops very tall ones to a
     * square, and uploads the result as Base64.
     */
    private fun updateAvatar() {
        try {
            val drawable = user_img.drawable as BitmapDrawable
            var bitmap = drawable.bitmap

            val targetWidth = 500

            var width = bitmap.width
            var height = bitmap.height

            if(width > targetWidth) {
                // Integer division gives a whole-number scale, so the width does not land exactly
                // on 500. For example, 1200x1600 gives scale 2 and becomes 600x800, while an image
                // 900 wide gives scale 1 and keeps its size.
                val scale = width / targetWidth

                width /= scale
                height /= scale

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
            }

            val aspect = 1.0

            // crop images that are at least twice as tall as wide
            if(aspect < height / width) {
                // delta trims equal bands from the top and bottom. For example, 600x1300 gives
                // delta (1300-600)/2 = 350 and a 600x600 crop.
                val delta = (height - (width * aspect).toInt()) / 2
                bitmap = Bitmap.createBitmap(bitmap, 0, delta, width, height - (delta * 2))

                // The view is updated with the new bitmap only after a crop.
                user_img.setImageBitmap(bitmap)
            }

            UserPresenterImpl(this, this).updateAvatar(getAuthHeader(this)!!, bitmap.toBase64())

        } catch (ignored: Exception) {}
    }

    /**
     * Confirms the upload with a snackbar; a null result shows nothing.
     */
    override fun onAvatarUpdated(result: Body<Stub>?) {
        if (result == null) {
            return
        }

        Snackbar.make(container, R.string.image_loaded, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Opens a date picker at today's date, bounded by the min and max limit helpers. The choice
     * updates date and the age label, but it is stored only when the form is saved.
     */
    fun setDateBirthday(v: View) {
        val cal = Calendar.getInstance()

        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                val age = Calendar.getInstance()

                age.set(year, month, dayOfMonth)

                // The picked day, at the current time of day, is converted from milliseconds to
                // seconds. For example, 1500000000000 ms becomes "1500000000".
                date = (age.timeInMillis / 1000).toString()

                age_et.text = "${this@ProfileEditorActivity.getString(R.string.age)}${UserInfo.getFullYearsFromUnixtime(date)}"
            }
        }, year, month, day)

        dialog.datePicker.minDate = getMinMilisecondsLimit()
        dialog.datePicker.maxDate = getMaxMilisecondsLimit()

        dialog.show()
    }

    /**
     * After a confirmed deletion, the local session is cleared and the screen is closed.
     */
    override fun onProfileDeleted(result: Body<Stub>?) {
        if (result == null) {
            return
        }

        setting.logout()
        finish()
    }

    /**
     * Lists the eight ABO and Rh types. The dialog is not cancelable, so back or an outside tap
     * does not close it; a choice does.
     */
    fun setBloodClick(v: View) {
        val bloodTypes = arrayOf("O+", "O-", "A+", "A-", "B+", "B-", "AB+", "AB-")

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.blood)
        builder.setItems(bloodTypes) {
            dialog, which ->

            bloodType = bloodTypes[which]
            blood_et.text = "${getString(R.string.blood)}$bloodType"

            dialog.dismiss()
        }

        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Deletion runs only after the yes button, and its outcome arrives in onProfileDeleted.
     */
    fun removeMe(v: View) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.attention)
        builder.setMessage(R.string.delete_dialog_message)
        builder.setPositiveButton(R.string.yes) {
            dialog, which ->

            UserPresenterImpl(this, this).deleteMe(getAuthHeader(this)!!)
            dialog.dismiss()
        }

        builder.setNegativeButton(R.string.no) {
            dialog, which ->
            dialog.cancel()
        }

        builder.show()
    }

    /**
     * The dialog index picks the same position in getCountryCodes(). Setting phonecountry here
     * keeps fromUI from replacing it, because the chosen country's prefix then matches the label.
     */
    fun setCountryCode(v: View) {
        val builder = AlertDialog.Builder(this)
        builder.setItems(getCountryCodes().map { it.phoneVariant }.toTypedArray()) {
            dialog, which ->
            phoneCode_tv.text = getCountryCodes()[which].phoneCode
            user.phonecountry = getCountryCodes()[which].countryCode
            dialog.dismiss()
        }

        builder.show()
    }

    /**
     * Each label is paired by position with a flag in isPrivates, and the OK button writes the
     * flags back in that same order. Ticks change only the local array until OK, and the new flags
     * reach the server with the next save. If preferences is null, the !! throws, the exception is
     * dropped and no dialog opens.
     */
    fun openPrivateDialog(v: View) {
        try {
            val privates = arrayOf("Name", "Surname", "Phone", "Address", "Blood", "Allergies", "Medications", "Vaccinations", "Medical devices", "Organ donor", "Emergency")
            val isPrivates = booleanArrayOf(user.preferences!!.privateFields.name, user.preferences!!.privateFields.name2, user.preferences!!.privateFields.idnumber, user.preferences!!.privateFields.addresscountry, user.preferences!!.privateFields.blood, user.preferences!!.privateFields.allergies, user.preferences!!.privateFields.medications, user.preferences!!.privateFields.vaccinations, user.preferences!!.privateFields.medical_devices, user.preferences!!.privateFields.organ_donor, user.preferences!!.privateFields.econtactrelation)

            val dialog = AlertDialog.Builder(this).setTitle(R.string.select_private_fields)
                    .setMultiChoiceItems(privates, isPrivates) { dialog, which, isChecked ->
                        isPrivates[which] = isChecked
                    }
                    .setPositiveButton(R.string.ok) { d, _ ->
                        user.preferences!!.privateFields.name = isPrivates[0]
                        user.preferences!!.privateFields.name2 = isPrivates[1]
                        user.preferences!!.privateFields.idnumber = isPrivates[2]
                        user.preferences!!.privateFields.addresscountry = isPrivates[3]
                        user.preferences!!.privateFields.blood = isPrivates[4]
                        user.preferences!!.privateFields.allergies = isPrivates[5]
                        user.preferences!!.privateFields.medications = isPrivates[6]
                        user.preferences!!.privateFields.vaccinations = isPrivates[7]
                        user.preferences!!.privateFields.medical_devices = isPrivates[8]
                        user.preferences!!.privateFields.organ_donor = isPrivates[9]
                        user.preferences!!.privateFields.econtactrelation = isPrivates[10]

                        d.dismiss()
                    }

            dialog.show()
        } catch (ignore: Exception) {}
    }

    /**
     * Opens the shared text editor with a hint and the value from the profile stored in setting.
     * The reply comes back under REQUEST_ALLERGIES; the four editors below follow the same pattern
     * with their own fields and codes.
     */
    fun editAllergies(v: View) {
        val intent = Intent(this, EditActivity::class.java)

        intent.putExtra("hint", R.string.allergies_tv)
        intent.putExtra("value", setting.profile.allergies)

        startActivityForResult(intent, REQUEST_ALLERGIES)
    }

    fun editHistory(v: View) {
        val intent = Intent(this, EditActivity::class.java)

        intent.putExtra("hint", R.string.mhistory_tv)
        intent.putExtra("value", setting.profile.mhistory)

        startActivityForResult(intent, REQUEST_HISTORY)
    }

    fun editDevices(v: View) {
        val intent = Intent(this, EditActivity::class.java)

        intent.putExtra("hint", R.string.medic_devices)
        intent.putExtra("value", setting.profile.medical_devices)

        startActivityForResult(intent, REQUEST_MEDIC_DEVICES)
    }

    fun editVaccinations(v: View) {
        val intent = Intent(this, EditActivity::class.java)

        intent.putExtra("hint", R.string.vaccinations)
        intent.putExtra("value", setting.profile.vaccinations)

        startActivityForResult(intent, REQUEST_VACCINATIONS)
    }

    fun editDrugs(v: View) {
        val intent = Intent(this, EditActivity::class.java)

        intent.putExtra("hint", R.string.drugs)
        intent.putExtra("value", setting.profile.medications)

        startActivityForResult(intent, REQUEST_DRUGS)
    }

    /**
     * Passes the stored profile's text under "user"; onActivityResult merges the editor's reply
     * field by field.
     */
    fun editEmergency(v: View) {
        val intent = Intent(this, EditEmergencyActivity::class.java)


        intent.putExtra("user", setting.profile.toString())

        startActivityForResult(intent, REQUEST_EMERGENCY)
    }

    fun editAddress(v: View) {
        val intent = Intent(this, EditAddressActivity::class.java)

        intent.putExtra("user", setting.profile.toString())

        startActivityForResult(intent, REQUEST_ADDRESS)
    }

    /**
     * Request codes tell onActivityResult which of the nine launched screens is answering, so each
     * value must be unique.
     */
    companion object {
        private const val REQUEST_CAMERA = 101
        private const val REQUEST_PICTURE = 102
        private const val REQUEST_ALLERGIES = 103
        private const val REQUEST_MEDIC_DEVICES = 104
        private const val REQUEST_HISTORY = 105
        private const val REQUEST_EMERGENCY = 106
        private const val REQUEST_ADDRESS = 107
        private const val REQUEST_VACCINATIONS = 108
        private const val REQUEST_DRUGS = 109

    }

}
