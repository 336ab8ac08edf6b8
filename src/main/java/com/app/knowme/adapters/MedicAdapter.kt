/*
 * Shows a list of name and ID pairs as tappable rows. Tapping a row asks UserPresenterImpl for
 * that ID's user data, sending the stored latitude and longitude. When the data arrives, it opens
 * UserDetailsActivity with the user passed as JSON under "data".
 */
package com.app.knowme.adapters

import android.content.Context
import android.content.Intent
import android.text.Html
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

/**
 * Each pair's first value is shown as the name, and its second value is both shown as the ID and
 * sent with the request.
 */
class MedicAdapter(internal val context: Context, var scan: List<Pair<String, String>>)
    : RecyclerView.Adapter<MedicAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.worker_item, parent, false))
    }

    override fun getItemCount(): Int {
        return scan.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val setting = Setting(context)
        // The location is read from Setting only when the row is tapped, so the request uses the
        // values current at that moment.
        holder.layout.setOnClickListener {
            // Each tap builds a new presenter with its own one-off listener, so results are not
            // shared between taps.
            UserPresenterImpl(context, object : UserListener {
                override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
                    val data = result?.data!!.user!!
                    // Unlike WorkersAdapter, this path adds no "isFromAdmin" extra.
                    context.startActivity(Intent(context, UserDetailsActivity::class.java).also {
                        it.putExtra("data", Gson().toJson(data))
                    })
                }
            }).getPatientData(getHeader(context), CheckInId(scan[position].second,
                    setting.latitude, setting.longitude))
        }

        // The text is parsed as HTML, so any markup characters inside a name or ID are treated as
        // tags rather than shown as text.
        holder.name_tv.text = Html.fromHtml("Name: <b>${scan[position].first}</b>")
        holder.id_tv.text = Html.fromHtml("ID: <b>${scan[position].second}</b>")
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name_tv: TextView = itemView.findViewById(R.id.name_tv)
        val id_tv: TextView = itemView.findViewById(R.id.id_tv)
        val layout: View = itemView.findViewById(R.id.main)
    }
}
