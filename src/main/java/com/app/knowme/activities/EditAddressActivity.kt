/*
 * Edits the address part of a UserInfo that arrives as JSON in the "user" extra. onCreate fills a
 * country spinner from getCountryCodes and decodes the user with Gson. It then selects the stored
 * country and copies the city and address lines into the fields. Changing the spinner enables or
 * disables the address fields by position. saveClick writes the chosen country code and the field
 * texts back into the same user object and returns user.toString() under "user" with RESULT_OK.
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

class EditAddressActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and changed in place by saveClick, so fields this screen does not show
     * keep their decoded values.
     */
    private lateinit var user: UserInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_address)
        supportActionBar.setCustomToolbar(R.layout.toolbar_with_arrow)
        // Entries keep the order of getCountryCodes, so spinner position i stands for
        // getCountryCodes()[i]. saveClick depends on this when it maps the selection back to a
        // code.
        val countriesAdapter = ArrayAdapter(
            this@EditAddressActivity,
            android.R.layout.simple_spinner_item,
            getCountryCodes().map { it.phoneVariant })
        countriesAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        findViewById<Spinner>(R.id.country).adapter = countriesAdapter
        findViewById<Spinner>(R.id.country).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    setEnableByCountryPosition(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        // The user has to be decoded before the setSelection call below, because that call reads
        // addresscountry. A null country is passed to getIdByCode as "".
        user = Gson().fromJson(intent.getStringExtra("user"), UserInfo::class.java)
        findViewById<Spinner>(R.id.country).setSelection(getIdByCode(getCountryCodes(),
            user.addresscountry ?: ""))
        // Applies the enabled state for the initial selection right away instead of leaving it to
        // the listener.
        setEnableByCountryPosition(findViewById<Spinner>(R.id.country).selectedItemPosition)
        findViewById<EditText>(R.id.city).setText(user.addresscity)
        findViewById<EditText>(R.id.address1).setText(user.addressline1)
        findViewById<EditText>(R.id.address2).setText(user.addressline2)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }

    // The address fields stay disabled while the first country entry is selected
    private fun setEnableByCountryPosition(position: Int) {
        val shouldEnable = position != 0
        findViewById<EditText>(R.id.city).isEnabled = shouldEnable
        findViewById<EditText>(R.id.address1).isEnabled = shouldEnable
        findViewById<EditText>(R.id.address2).isEnabled = shouldEnable
    }

    fun saveClick(v: View) {
        // Reads the code from a fresh getCountryCodes() list at the spinner's position, which
        // assumes the same order the adapter was built with.
        user.addresscountry = getCountryCodes()[findViewById<Spinner>(R.id.country).selectedItemPosition].countryCode
        user.addresscity = findViewById<EditText>(R.id.city).text.toString()
        user.addressline1 = findViewById<EditText>(R.id.address1).text.toString()
        user.addressline2 = findViewById<EditText>(R.id.address2).text.toString()
        val result = Intent()
        // The updated user goes back as its toString() text under the same "user" key it came in
        // with.
        result.putExtra("user", user.toString())
        setResult(RESULT_OK, result)
        finish()
    }

}
