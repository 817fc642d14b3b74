/*
 * Lets the user pick a recent location or go back to use the current one. When shown, it sets the
 * host activity's bars and search hint, switches the shared search-bar strategy to location mode,
 * and fills the view's list from the stored recent locations. Picking an entry stores it and
 * navigates back. Hiding the screen restores the default search strategy, so onShow and onHide
 * work as a pair.
 */
package com.dormevel.discounts.screens.location

import android.content.Context
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.screens.search.SearchBarBehaviorStrategy
import com.dormevel.discounts.utils.SharedStorage
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.Screen
import java.util.ArrayList

class LocationScreen : Screen<LocationScreenView>() {

    /**
     * The view calls this back after the use-current-location row is tapped, which returns to the
     * previous screen.
     */
    override fun createView(context: Context) = LocationScreenView(context, {
        navigator.goBack()
    })

    override fun onShow(context: Context) {
        super.onShow(context)
        if (activity is MainActivity) {
            (activity as MainActivity).apply {
                setActionBarVisibility(true)
                setBottomBarVisibility(false)
            }
        }
        setSearchHint(context)
        SearchBarBehaviorStrategy.getInstance(activity).currentSearchStrategy = SearchBarBehaviorStrategy.Strategy.LOCATION
        view.setLocationsAdapter(LocationsAdapter(ArrayList(SharedStorage.getInstance(context).recentLocations), { selectedLocation ->
            SharedStorage.getInstance(activity).isUpdateLocationDialogShouldBeShown = true
            loadLocation(selectedLocation)
        }))
    }

    override fun onHide(context: Context?) {
        super.onHide(context)
        SearchBarBehaviorStrategy.getInstance(activity).currentSearchStrategy = SearchBarBehaviorStrategy.Strategy.DEFAULT
    }

    private fun loadLocation(location: String) {
        // A string that passes the zip-code check is saved as a postal code, and anything else is
        // saved as a city name.
        if (Utils.isZipCode(location)) {
            SharedStorage.getInstance(activity).saveCurrentLocationPostal(location)
        } else {
            SharedStorage.getInstance(activity).saveCurrentLocationCity(location)
        }
        navigator.goBack()
    }

    private fun setSearchHint(context: Context?) {
        if (activity is MainActivity) {
            val activity = activity as MainActivity
            activity.setSearchHint(
                    context!!.resources.getString(R.string.location_hint)
            )
        }
    }
}
