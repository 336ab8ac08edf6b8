/*
 * RecyclerView adapter listing people as name/ID pairs, where the pair's second value is the ID
 * and acts as the unique key. Each row shows a label followed by the name in bold, and a second
 * label followed by the ID. Tapping a row requests that person's data with the stored location.
 * When the data loads, it opens UserDetailsActivity with the user serialized to JSON.
 */
package com.app.knowme.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.R
import com.app.knowme.activities.UserDetailsActivity
import com.app.knowme.api.getHeader
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import com.google.gson.Gson

class EmployeesAdapter (val context: Context,var employees : MutableList<Pair<String,String>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Does a linear scan by ID and drops a pair whose ID is already present, even if the name
     * differs. For example, adding ("Unspecified","42") and then ("X","42") keeps "Unspecified".
     */
    fun addEmployee(pair: Pair<String,String>) {
        for (item in employees) {
            if (item.second==pair.second) {
                return
            }
        }
        employees.add(pair)
        // Refreshes the whole list rather than notifying a single insertion.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
            =Holder(LayoutInflater.from(context).inflate(R.layout.task_master_item,parent,false))

    override fun getItemCount(): Int = employees.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The location is read once per bind and captured by the click listener below.
        val setting =Setting(context)

        with(holder as Holder) {
            // The listener is replaced on each bind and captures the position given to this bind.
            layout.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    UserPresenterImpl(context,object : UserListener{
                        override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
                            val user=result?.data?.user!!
                            val intent= Intent(context,UserDetailsActivity::class.java)
                            // The user object is passed as a JSON string under the "data" extra.
                            intent.putExtra("data",Gson().toJson(user))
                            context.startActivity(intent)
                        }
                    }).getPatientData(getHeader(context), CheckInId(employees[position].second,setting.latitude,setting.longitude))
                }
            })
            val name_is    = context.getString(R.string.name_is) + " " + employees[position].first
            val spanString = SpannableString(name_is)
            val boldSpan   = StyleSpan(Typeface.BOLD)
            // Bold runs from index 5 to the end, so it covers exactly the name only when the
            // R.string.name_is label plus its space is five characters long. Otherwise the bold
            // boundary shifts.
            spanString.setSpan(boldSpan, 5, name_is.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            name_tv.text= spanString
            id_tv.text  = context.getString(R.string.id_is) + " " + employees[position].second
        }
    }

    /**
     * Looks up the three row views once per inflated item so binding can reuse them.
     */
    class Holder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val id_tv: TextView     = itemView.findViewById(R.id.idTV)
        val name_tv: TextView   = itemView.findViewById(R.id.nameTV)
        val layout: View        = itemView.findViewById(R.id.parentLayout)
    }
}
