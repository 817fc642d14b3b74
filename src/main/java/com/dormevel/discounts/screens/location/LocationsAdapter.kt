/*
 * Shows location strings in a RecyclerView, one row per list entry, and passes the tapped string
 * to the given listener.
 */
package com.dormevel.discounts.screens.location

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dormevel.discounts.R

class LocationsAdapter(private val locationsList: ArrayList<String>, private val clickListener: (String) -> Unit) : RecyclerView.Adapter<LocationsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is attached again on every bind, so a recycled row always reports the
        // string it currently shows.
        holder.bind(locationsList[position], clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.location_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = locationsList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(location: String, clickListener: (String) -> Unit) {
            val view = itemView.findViewById<TextView>(R.id.locationItemTitle)
            view.text = location
            // The captured string is passed rather than an adapter position, so the value is fixed
            // when the row is bound.
            itemView.setOnClickListener { clickListener(location) }
        }
    }
}
