/*
 * Shows Param rows with HTML-formatted titles. A row that has a drawable shows it as an icon, and
 * only the icon answers taps. A row without a drawable hides the icon, and the whole row answers
 * taps instead. The adapter installs its own LinearLayoutManager when it is attached, so the host
 * list needs no layout setup.
 */
package com.app.knowme.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.R
import com.app.knowme.models.Param

class ParamsAdapter(private val context: Context, var params: List<Param>)
    : RecyclerView.Adapter<ParamsAdapter.Holder>() {
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // This runs on every attach and replaces any layout manager the RecyclerView already had.
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_param, parent, false))
    }

    override fun getItemCount(): Int {
        return params.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (params[position].drawable != null) {
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(params[position].drawable!!)
            // The listener looks up params[position] when tapped, so replacing params without
            // rebinding can run the listener of whatever Param now sits at that index.
            holder.icon.setOnClickListener {
                params[position].listener()
            }
            // Holders are recycled, so this clears a row listener left from an earlier row that
            // had no icon.
            holder.itemView.setOnClickListener(null)
        } else {
            // GONE removes the icon from the layout, so the title takes up the freed space.
            holder.icon.visibility = View.GONE
            holder.itemView.setOnClickListener {
                params[position].listener()
            }
            // This is the reverse of the row case: a reused holder may still carry an icon
            // listener from an earlier row that had a drawable.
            holder.icon.setOnClickListener(null)
        }
        // Titles may contain tags such as <b>, which render as formatting.
        holder.data.text = Html.fromHtml(params[position].title)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val data: TextView = itemView.findViewById(R.id.data)
        val icon: ImageView = itemView.findViewById(R.id.icon)
    }
}
