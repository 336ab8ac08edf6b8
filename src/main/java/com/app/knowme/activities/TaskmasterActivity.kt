/*
 * Screen that builds a list of people from NFC scans: each tag read starts a check-in, a
 * successful check-in requests that person's public data, and each loaded user record adds an
 * entry to the list. The NFC callback takes the ID either from data already read from the tag or
 * from a user URL on it, and stores it in oldData. The later listener callbacks read oldData to
 * build the list entry. The menu offers logout, which clears settings and returns to login, and
 * refresh, which recreates the screen and so starts again with an empty list.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.R
import com.app.knowme.adapters.EmployeesAdapter
import com.app.knowme.api.getHeader
import com.app.knowme.callbacks.CallBacks
import com.app.knowme.getIdFromUrl
import com.app.knowme.helpers.Conts
import com.app.knowme.helpers.NfcModule
import com.app.knowme.helpers.Setting
import com.app.knowme.incorrectDataHandle
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.AuthPresenterImpl
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.AuthListener
import com.app.knowme.presenters.listeners.UserListener
import com.app.knowme.setCustomToolbar
import com.app.knowme.ui.NfcHintLabel

class TaskmasterActivity : NfcModule(), UserListener {
    private lateinit var adapter: EmployeesAdapter
    /**
     * Holds the ID from the most recent scan. It is shared by the NFC callback, which writes it,
     * and by the check-in and data callbacks, which read it in that order.
     */
    private var oldData : String?     = null

    fun closeHint(v: View) {
        findViewById<NfcHintLabel>(R.id.hint).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taskmaster)
        mainContainer = findViewById<RelativeLayout>(R.id.container)
        supportActionBar.setCustomToolbar(R.layout.toolbar_with_arrow,false)

        findViewById<RecyclerView>(R.id.employees).layoutManager= LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        // The adapter starts empty, and entries are added only in onPatientDataLoaded.
        adapter= EmployeesAdapter(this,ArrayList())
        findViewById<RecyclerView>(R.id.employees).adapter=adapter

        initialization(object : CallBacks.NfcCallBack{
            override fun call(old: String?, tagId: String?,url: String?) {
                oldData=old
                val setting  =Setting(this@TaskmasterActivity)
                // Data already read from the tag takes priority, and a non-empty value is used
                // directly as the ID.
                if (old!=null && old.isNotEmpty()) {
                    UserPresenterImpl(this@TaskmasterActivity,this@TaskmasterActivity).checkIn(getHeader(this@TaskmasterActivity),
                        CheckInId(oldData,setting.latitude,setting.longitude)
                    )

                }
                else if (url!=null && url.contains(Conts.USER_URL)) {
                    // Otherwise the ID is extracted from a URL containing Conts.USER_URL. Any
                    // other tag content goes to incorrectDataHandle, and no check-in is made.
                    oldData=getIdFromUrl(url)
                    UserPresenterImpl(this@TaskmasterActivity,this@TaskmasterActivity).checkIn(getHeader(this@TaskmasterActivity),
                        CheckInId(oldData,setting.latitude,setting.longitude)
                    )
                }
                else incorrectDataHandle(url)
                // The hint is hidden after every scan, whether the data was valid or not.
                findViewById<NfcHintLabel>(R.id.hint).visibility=View.GONE
            }
        })
    }
    override fun onCheckedIn(result: StatusAndMessage?) {
        // A null result stops the chain here, so no data is requested and nothing is added to the
        // list.
        if (result==null) return
        val setting=Setting(this)
        UserPresenterImpl(this,this).getPublicData(CheckInId(oldData?:"",setting.latitude,setting.longitude))
    }

    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        if (result==null) return
        try {
            // If the response lacks data or user, a !! throws here. The entry is then added as
            // "Unspecified" under the same ID.
            adapter.addEmployee(Pair(result.data!!.user!!.name,oldData!!))
        }catch (e: Exception) {
            adapter.addEmployee(Pair("Unspecified",oldData!!))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.menu_logout ->{
                // The listener overrides nothing, and local settings are cleared straight away
                // without waiting for the server logout.
                AuthPresenterImpl(this,object : AuthListener{}).logout(getHeader(this))
                Setting(this).logout()
                val intent=Intent(this,LoginActivity::class.java)
                intent.putExtra("restart",true)
                startActivity(intent)
                finish()
            }
            R.id.menu_refresh ->{
                recreate()
            }
        }
        // Returns true for every item, including ones not matched above, so all menu selections
        // count as handled.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu,menu)
        return true
    }
}
