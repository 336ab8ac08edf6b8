/*
 * Keeps a mutable list of workers shown as name and ID rows, and serves as the presenter's own
 * UserListener. Tapping a row sends that worker's ID with the stored location. The response either
 * shows a server-error Snackbar in container or opens UserDetailsActivity with the user as JSON
 * and "isFromAdmin" set to true. addWorker and removeFirst use the list as a queue: new IDs are
 * added at the end, duplicates are skipped, and removal takes from the front.
 */
package com.app.knowme.adapters

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.R
import com.app.knowme.activities.UserDetailsActivity
import com.app.knowme.api.getHeader
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.models.Worker
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

/**
 * container is only used as the anchor view for the error Snackbar.
 */
class WorkersAdapter(private val context: Context, var workers: MutableList<Worker>, val container: View) :
        RecyclerView.Adapter<WorkersAdapter.Holder>(), UserListener {
    /**
     * The lazy values are built on first use and then reused. Latitude and longitude are therefore
     * read from Setting once per adapter and not refreshed later.
     */
    private val userPresenter by lazy { UserPresenterImpl(context, this) }
    private val header by lazy { getHeader(context) }
    private val latitude by lazy { Setting(context).latitude }
    private val longitude by lazy { Setting(context).longitude }

    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        // A null result is the only case reported to the user, and a non-null result is expected
        // to carry a user.
        if (result == null)
            Snackbar.make(container, R.string.server_error, Snackbar.LENGTH_SHORT).show()
        else {
            val data = result.data!!.user!!
            context.startActivity(Intent(context, UserDetailsActivity::class.java).also {
                it.putExtra("data", Gson().toJson(data))
                it.putExtra("isFromAdmin", true)
            })
        }
    }

    /**
     * Duplicates are found by a linear scan of IDs, and the existing entry is kept. For example,
     * with IDs [a, b], adding b changes nothing, while adding c gives [a, b, c].
     */
    fun addWorker(worker: Worker) {
        for (w in workers)
            if (w.id == worker.id)
                return
        workers.add(worker)
        // This rebinds every row rather than only the new one.
        notifyDataSetChanged()
    }

    /**
     * Returns the removed worker's ID, or an empty string when the list is empty. For example, [a,
     * b, c] returns a and leaves [b, c].
     */
    fun removeFirst(): String {
        if (workers.size == 0)
            return ""
        val id = workers[0].id
        workers.removeAt(0)
        notifyDataSetChanged()
        return id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.worker_item, parent, false))
    }

    override fun getItemCount(): Int {
        return workers.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The worker is captured at bind time, so a tap uses this object even if the list shifts
        // before the next rebind.
        val worker = workers[position]
        holder.layout.setOnClickListener {
            userPresenter.getPatientData(header, CheckInId(worker.id, latitude, longitude))
        }

        // name2 is appended after a space only when it is non-null. For example, name "A" with
        // name2 "B" gives "Name: <b>A B</b>", and with a null name2 gives "Name: <b>A</b>".
        holder.name_tv.text = Html.fromHtml("Name: <b>${worker.name}${if (worker.name2 != null) {" ${worker.name2}"} else {""} }</b>")
        holder.id_tv.text = Html.fromHtml("ID: <b>${worker.id}</b>")
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Uses a vertical, non-reversed list, replacing any layout manager already set on the
        // RecyclerView.
        recyclerView.layoutManager = LinearLayoutManager(
                context,
                RecyclerView.VERTICAL,
                false
        )
        super.onAttachedToRecyclerView(recyclerView)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertions fail when the holder is created if worker_item lacks one of
         * these views.
         */
        val name_tv: TextView = itemView.findViewById<TextView>(R.id.name_tv)!!
        val id_tv: TextView = itemView.findViewById<TextView>(R.id.id_tv)!!
        val layout: View = itemView.findViewById<LinearLayout>(R.id.main)!!
    }
}
