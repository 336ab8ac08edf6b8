/*
 * Reads NFC tags through NfcModule's callback, turns each scan into a patient id (the id passed by
 * the callback, or one parsed from a user URL in the tag text) and asks UserPresenterImpl for that
 * patient's data with the auth header and the stored location. The answer returns through
 * onPatientDataLoaded, which saves it to the settings history and opens UserDetailsActivity with
 * the user as JSON. oldData links the two halves: the callback writes it and the result handler
 * reads it. onStart rebuilds the history list from settings each time the screen becomes visible,
 * and the refresh item clears that history and redraws it.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.R
import com.app.knowme.adapters.MedicAdapter
import com.app.knowme.api.getHeader
import com.app.knowme.callbacks.CallBacks
import com.app.knowme.getIdFromUrl
import com.app.knowme.helpers.Conts
import com.app.knowme.helpers.NfcModule
import com.app.knowme.helpers.Setting
import com.app.knowme.incorrectDataHandle
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.AuthPresenterImpl
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.AuthListener
import com.app.knowme.presenters.listeners.UserListener
import com.app.knowme.setCustomToolbar
import com.app.knowme.toLog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_medic.*

class MedicActivity : NfcModule(), UserListener {

    // Built on first use, after the activity exists, and shared by the location lookup, the
    // history list, the history writes and logout.
    private val setting by lazy { Setting(this) }
    // Holds the id argument from the latest scan, so whichever result arrives is recorded with the
    // most recent scan's id.
    private var oldData: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medic)
        // Assigns this layout's root to the container property inherited from NfcModule.
        mainContainer = container
        supportActionBar.setCustomToolbar(R.layout.toolbar_menu, false)
        initialization(object : CallBacks.NfcCallBack {
            override fun call(id: String?, tagId: String, text: String?) {
                // In the URL branch below, this keeps the null or empty id, so addHistory then
                // receives "" as the tag part.
                oldData = id
                try {
                    // Use the id read from the tag if present, otherwise fall back to the user id in the tag URL
                    if (!id.isNullOrEmpty())
                        UserPresenterImpl(this@MedicActivity, this@MedicActivity).getPatientData(
                            getHeader(this@MedicActivity),
                            CheckInId(
                                oldData,
                                setting.latitude,
                                setting.longitude
                            )
                        )
                    else if (text != null && text.contains(Conts.USER_URL))
                        UserPresenterImpl(
                            this@MedicActivity,
                            this@MedicActivity
                        ).getPatientData(
                            getHeader(this@MedicActivity),
                            CheckInId(
                                getIdFromUrl(text),
                                setting.latitude,
                                setting.longitude
                            )
                        )
                    else incorrectDataHandle(text)
                } catch (e: Exception) {
                    // Any exception while building the request is only logged, and the user sees
                    // no message.
                    e.toLog()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        var json: UserInfo
        val list = mutableListOf<Pair<String, String>>()
        // Each history entry is stored as "<user info json>#<tag data>"; the json may hold '#' too
        setting.medicHistory!!.forEach { entry ->
            json = Gson().fromJson(entry.substringBeforeLast("#"), UserInfo::class.java)
            // For example, the entry {"name":"Ann"}#abc gives the pair ("Ann", "abc"). An entry
            // with no '#' would pass the whole string to both calls.
            list.add(Pair(json.name, entry.substringAfterLast("#")))
        }
        // A new adapter is built on every onStart, so entries added while UserDetailsActivity was
        // open appear when the user comes back.
        history.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        history.adapter = MedicAdapter(this, list)
    }

    fun closeHint(v: View) {
        hint.visibility = View.GONE
    }

    // Three outcomes: status "success" opens the details, any other status shows the server's
    // message, and a null result shows the generic error string.
    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        if (result != null && result.status == "success") {
            try {
                // If data or user is null, the !! throws inside the try, so the error is only
                // logged and nothing is saved or opened.
                val info = result.data!!.user!!
                // The history is written before the details screen starts, so the list already
                // includes this patient when onStart runs again.
                setting.addHistory(info, oldData ?: "")
                val intent = Intent(this, UserDetailsActivity::class.java)
                intent.putExtra("data", Gson().toJson(info))
                startActivity(intent)
            } catch (e: Exception) {
                e.toLog()
            }
        } else if (result != null) {
            Snackbar.make(container, result.message, Snackbar.LENGTH_SHORT).show()
        } else {
            Snackbar.make(container, R.string.error, Snackbar.LENGTH_SHORT).show()
        }
    }

    // Always returns true, so no item reaches the superclass handler.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_refresh -> {
                setting.clearHistory()
                // onStart is called directly to re-read the history, which is now empty.
                onStart()
            }
            R.id.menu_logout -> {
                // getHeader runs before setting.logout. The listener is empty and nothing waits
                // for the request, so the local logout and the navigation go ahead at once.
                AuthPresenterImpl(this, object : AuthListener {}).logout(getHeader(this))
                setting.logout()
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("restart", true)
                startActivity(intent)
                finish()
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.medic_menu, menu)
        return true
    }
}
