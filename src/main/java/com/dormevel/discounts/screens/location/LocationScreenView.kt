/*
 * Inflates the location layout and wires two inputs: the use-current-location row, which asks the
 * host activity for location permission, and a recycler list that setLocationsAdapter fills later.
 */
package com.dormevel.discounts.screens.location

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.utils.SharedStorage
import com.wealthfront.magellan.BaseScreenView

class LocationScreenView(context: Context, useCurrentScreenCallback: () -> Unit) : BaseScreenView<LocationScreen>(context) {

    init {
        View.inflate(context, R.layout.location_screen_layout, this)

        findViewById<View>(R.id.useCurrentLocationContainer).setOnClickListener {
            // Only a MainActivity host reacts to the tap; in any other context nothing happens,
            // not even the callback.
            if (context is MainActivity) {
                context.requestLocationPermission()
                SharedStorage.getInstance(context).isUpdateLocationDialogShouldBeShown = true
                useCurrentScreenCallback()
            }
        }
    }

    fun setLocationsAdapter(adapter: LocationsAdapter) {
        findViewById<RecyclerView>(R.id.locationsList).run {
            // Each call sets a new vertical layout manager along with the adapter.
            layoutManager = LinearLayoutManager(this@LocationScreenView.context, LinearLayoutManager.VERTICAL, false)
            this.adapter = adapter
        }
    }
}
