/*
 * Edits the emergency contact of a UserInfo that arrives as JSON in the "user" extra. onCreate
 * sets up a relation spinner over peopleList and a country-code spinner over getCountryCodes, then
 * decodes the user with Gson. It selects the stored relation and country and fills in email and
 * phone. The relation choice decides whether email and phone can be edited. saveClick copies the
 * relation name, the texts and the country code into the user and returns user.toString() under
 * "user" with RESULT_OK.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.app.knowme.R
import com.app.knowme.helpers.getCountryCodes
import com.app.knowme.helpers.getIdByCode
import com.app.knowme.models.UserInfo
import com.app.knowme.setCustomToolbar
import com.google.gson.Gson

class EditEmergencyActivity : AppCompatActivity() {

    private lateinit var user: UserInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_emergency)
        supportActionBar.setCustomToolbar(R.layout.toolbar_with_arrow)
        val peopleAdapter =
            ArrayAdapter(this@EditEmergencyActivity, android.R.layout.simple_spinner_item, peopleList)
        peopleAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )
        findViewById<Spinner>(R.id.people).adapter = peopleAdapter
        findViewById<Spinner>(R.id.people).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setEnableByPersonPosition(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // Built like the relation spinner, so position i stands for getCountryCodes()[i], which
        // saveClick relies on when it stores econtactcountry.
        findViewById<Spinner>(R.id.countryCode_sp).adapter =
            ArrayAdapter(
                this@EditEmergencyActivity,
                android.R.layout.simple_spinner_item,
                getCountryCodes().map { it.phoneVariant })
                .also {
                    it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
        // Decoding has to come before the setSelection calls, which read the user's relation and
        // country. A null country is passed to getIdByCode as "".
        user = Gson().fromJson(intent.getStringExtra("user"), UserInfo::class.java)
        // An unknown or null relation maps to position 0, "None". For example, a stored "Aunt"
        // selects "None" and disables email and phone.
        findViewById<Spinner>(R.id.people).setSelection(getIdByPeople(user.econtactrelation))
        findViewById<Spinner>(R.id.countryCode_sp)
            .setSelection(getIdByCode(getCountryCodes(),
                user.econtactcountry ?: ""))
        // Applies the enabled state for the initial relation right away instead of leaving it to
        // the listener.
        setEnableByPersonPosition(findViewById<Spinner>(R.id.people).selectedItemPosition)
        findViewById<EditText>(R.id.email).setText(user.emergencyEmail)
        findViewById<EditText>(R.id.phone).setText(user.econtactphone)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }

    fun saveClick(v: View) {
        // Stores the relation as its display text. Position 2 stores "Father", and getIdByPeople
        // later matches that text back to 2.
        user.econtactrelation = peopleList[findViewById<Spinner>(R.id.people).selectedItemPosition]
        user.emergencyEmail = findViewById<EditText>(R.id.email).text.toString()
        user.econtactphone = findViewById<EditText>(R.id.phone).text.toString()
        user.econtactcountry = getCountryCodes()[findViewById<Spinner>(R.id.countryCode_sp).selectedItemPosition].countryCode
        val result = Intent()
        result.putExtra("user", user.toString())
        setResult(RESULT_OK, result)
        finish()
    }

    // The contact fields stay disabled while "None" is selected
    private fun setEnableByPersonPosition(position: Int) {
        findViewById<EditText>(R.id.email).isEnabled = position != 0
        findViewById<EditText>(R.id.phone).isEnabled = position != 0
    }

    /**
     * Scans peopleList in order and returns the first index whose text equals person. It returns 0
     * when nothing matches, so null or "mother" in a different case both give 0.
     */
    private fun getIdByPeople(person: String?) : Int {
        for (i in peopleList.indices) {
            if (peopleList[i] == person)
                return i
        }
        return 0
    }

    /**
     * The order of this list defines the spinner positions and the relation strings saved on the
     * user. Index 0, "None", is the entry that disables the contact fields.
     */
    companion object {
        val peopleList = arrayOf(
            "None",
            "Mother",
            "Father",
            "Sister",
            "Brother",
            "Child",
            "Partner",
            "Other"
        )
    }
}
