/*
 * Shows one patient's details, decoded from the JSON "data" extra, as an avatar and a list of
 * parameters. It can also send an incident report with the device location, or reload fuller data
 * after a PIN is entered. When started with "isFromAdmin", each scanned NFC tag goes through a
 * confirm-then-rescan flow in the NfcModule callback. It then asks the presenter to register the
 * bracelet, and only after the server replies does writeNfc write the patient id to the tag.
 * Presenter results come back through the UserListener callbacks, which update the same views.
 */
package com.app.knowme.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.R
import com.app.knowme.adapters.ParamsAdapter
import com.app.knowme.api.getAuthHeader
import com.app.knowme.api.getHeader
import com.app.knowme.callbacks.CallBacks
import com.app.knowme.helpers.NfcModule
import com.app.knowme.helpers.PermManager
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.User
import com.app.knowme.models.UserBracelet
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import com.app.knowme.setCustomToolbar
import com.app.knowme.ui.OptionButton
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.squareup.picasso.Picasso

class UserDetailsActivity : NfcModule(), UserListener {

    /**
     * Set once in onCreate and read by the NFC, report and PIN flows for the patient's _id.
     */
    lateinit var patient: UserInfo
    /**
     * Assigned by the NFC callback before it builds any UserBracelet, so it is never read
     * uninitialized on that path.
     */
    lateinit var tag: String
    /**
     * Id reported by the last scanned tag; null means the tag did not report one, and then mText
     * is used as the permission key instead.
     */
    var oldId: String? = null
    var mText: String? = null
    private val setting: Setting by lazy { Setting(this) }

    /**
     * Computed on first use and then reused for both bracelet requests; reports use getAuthHeader
     * instead.
     */
    internal val oldHeader by lazy { getHeader(this) }

    internal val permManager by lazy { PermManager(this) }

    internal val userPresenter: UserPresenterImpl by lazy { UserPresenterImpl(this, this) }
    /**
     * Once true, every later scan only shows the "already recorded" snackbar, so at most one
     * successful write happens per activity instance.
     */
    var isWritten: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)
        supportActionBar.setCustomToolbar(R.layout.toolbar_with_arrow)

        patient = Gson().fromJson(intent.getStringExtra("data"), UserInfo::class.java).apply {
            showUser(this)
        }

        // noForMedic ends up visible only for a non-medic role viewing data that is not yet full;
        // medics always have it hidden.
        if (setting.role != "medic") {
            if (patient.isFull)
                findViewById<OptionButton>(R.id.noForMedic).visibility = View.GONE
        } else {
            findViewById<OptionButton>(R.id.noForMedic).visibility = View.GONE
        }

        // Opened from the admin screen: a scanned bracelet gets this patient written to it
        if (intent.getBooleanExtra("isFromAdmin", false))
            initialization(object : CallBacks.NfcCallBack {
                override fun call(id: String?, tagId: String, text: String?) {

                    oldId = id
                    tag = tagId
                    mText = text

                    try {

                        // && binds tighter than ||, so the key checked is oldId when present,
                        // otherwise mText. A confirmed dialog stores that key; on the next scan of
                        // the same tag this branch matches, the key is removed and the rewrite
                        // request is sent. Example: tag with id "X": scan 1 shows the dialog and,
                        // after confirmation, calls addPerm("X"); scan 2 takes this branch.
                        if (isWritten)
                            Snackbar.make(
                                findViewById<LinearLayout>(R.id.container),
                                R.string.bracelet_already_recorded_error,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        else if (oldId != null && permManager.isHavePerm(oldId) || oldId == null && permManager.isHavePerm(
                                mText
                            )
                        ) {
                            permManager.cancelPerm(oldId ?: mText)
                            userPresenter.reWriteNfcBracelet(
                                oldHeader,
                                UserBracelet(patient._id, tag, oldId)
                            )
                        } else if (oldId != null)
                            // Confirming does not write anything; it only records the key so that
                            // the user must scan the bracelet again to rewrite it.
                            AlertDialog.Builder(this@UserDetailsActivity)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.bracelet_contains_user)
                                .setPositiveButton(R.string.rewrite) { d, _ ->
                                    permManager.addPerm(oldId)
                                    d.dismiss()
                                }
                                .setNegativeButton(R.string.cancel) { d, _ -> d.cancel() }
                                .show()
                        else if (!text.isNullOrEmpty())
                            // Reached when the tag reports no id but carries non-empty text; same
                            // confirm-then-rescan rule, keyed by the text.
                            AlertDialog.Builder(this@UserDetailsActivity)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.bracelet_not_empty)
                                .setPositiveButton(R.string.rewrite) { d, _ ->
                                    permManager.addPerm(text)
                                    d.dismiss()
                                }
                                .setNegativeButton(R.string.cancel) { d, _ -> d.cancel() }
                                .show()
                        else
                            userPresenter.writeNfcBracelet(oldHeader, UserBracelet(patient._id, tag))
                    } catch (e: Exception) {
                    }
                }
            })
    }

    /**
     * Called at startup and again after a PIN load; each call replaces the image and the whole
     * adapter. If the image load fails, the avatar drawable is shown.
     */
    private fun showUser(user: UserInfo) {

        Picasso.get()
            .load(user.img)
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            .into(findViewById<ImageView>(R.id.user_img))



        findViewById<RecyclerView>(R.id.params_rv).apply {
            adapter = ParamsAdapter(this@UserDetailsActivity, user.getListForShow(this@UserDetailsActivity))


        }


    }

    /**
     * The toolbar arrow closes the screen; super is still called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Goes straight to report() only when both location permissions are granted; otherwise it
     * first explains why location is needed.
     */
    fun reportClick(v: View) {
        if (isHaveLocationPermitted()) report() else
            AlertDialog.Builder(this)
                .setTitle(R.string.report_incident)
                .setMessage(R.string.share_location)
                .setPositiveButton(R.string.yes) { d, _ ->
                    askPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) {
                        report()
                    }.onDeclined { e ->
                        if (e.hasDenied()) e.askAgain()
                        if (e.hasForeverDenied()) e.goToSettings()
                    }
                    d.dismiss()
                }
                .setNegativeButton(R.string.no) { d, _ -> d.cancel() }
                .show()
    }

    /**
     * Requires both coarse and fine location; having only one counts as not permitted.
     */
    private fun isHaveLocationPermitted(): Boolean {
        return (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    internal fun report() {
        askPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) {
            // The two-element list is destructured into lat and lng as strings.
            val (lat, lng) = try {
                getLastKnownLocation()!!.let { listOf(it.latitude.toString(), it.longitude.toString()) }
            } catch (e: Exception) {
                // Any exception while reading location, or no provider with a cached fix, falls
                // back to "0.0".
                listOf("0.0", "0.0")
            }
            // A separate presenter instance with this activity as listener; its result arrives in
            // onReportSended.
            UserPresenterImpl(this, this)
                .also { it.sendReport(getAuthHeader(this), lat, lng, patient._id) }
        }.onDeclined { e ->
            if (e.hasDenied()) e.askAgain()
            if (e.hasForeverDenied()) e.goToSettings()
        }
    }

    /**
     * Checks only enabled providers and keeps the fix with the smallest accuracy radius. Example:
     * gps 5 m against network 30 m keeps gps. It returns null when no provider has a cached fix.
     */
    private fun getLastKnownLocation(): Location? {
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        var bestLocation: Location? = null
        for (provider in providers) {
            val location = locationManager.getLastKnownLocation(provider) ?: continue
            if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                bestLocation = location
            }
        }
        return bestLocation
    }

    /**
     * A null result means the request failed; any non-null result counts as sent.
     */
    override fun onReportSended(result: StatusAndMessage?) {
        if (result == null)
            Snackbar.make(findViewById<LinearLayout>(R.id.container), R.string.error, Snackbar.LENGTH_SHORT).show()
        else
            Snackbar.make(
                findViewById<LinearLayout>(R.id.container), "Report sent!", Snackbar.LENGTH_SHORT).show()
    }

    /**
     * The PIN is sent as typed, without checks; a successful load comes back through
     * onPatientDataLoaded.
     */
    fun showMedicInfoClick(v: View) {
        val input = EditText(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.full_access)
            .setMessage(R.string.enter_pin)
            .setView(input)
            .setPositiveButton(R.string.ok) { d, _ ->
                UserPresenterImpl(this, this).getDataByPin(input.text.toString(), patient._id)
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel) { d, _ -> d.cancel() }
            .show()
    }

    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        // A null at any level of the response throws, and that exception is turned into the error
        // snackbar.
        try {
            showUser(result!!.data!!.user!!)
        } catch (e: Exception) {
            Snackbar.make(findViewById<LinearLayout>(R.id.container), R.string.error, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Both the fresh-write and the rewrite responses end in the same tag write.
     */
    override fun onReWriteNfcBracelet(result: StatusAndMessage?) {
        writeNfc(result)
    }

    override fun onWriteNfcBracelet(result: StatusAndMessage?) {
        writeNfc(result)
    }

    /**
     * Writes to the tag only after the server has answered. A null answer does nothing at all, so
     * isWritten stays false and the next scan can try again.
     */
    private fun writeNfc(result: StatusAndMessage?) {

        if (result == null) return

        writeText(patient._id)
        // Success is judged by whether writeText left anyException null.
        isWritten = anyException == null

        Snackbar.make(findViewById<LinearLayout>(R.id.container), if (isWritten) R.string.writed else R.string.error, Snackbar.LENGTH_SHORT).show()
    }

}
