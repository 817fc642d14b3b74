/*
 * Hosts the welcome view and wires its callbacks: storing Rx subscriptions, moving to
 * FeaturedScreen and showing a location error dialog. While shown, it hides the action and bottom
 * bars and listens for location permission results, forwarding a denial to the view. onHide undoes
 * both.
 */
package com.dormevel.discounts.screens.welcome

import android.content.Context

import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.utils.LocationPermissionListener
import com.dormevel.discounts.utils.LocationProvider
import com.wealthfront.magellan.HistoryRewriter
import com.wealthfront.magellan.NavigationType
import com.wealthfront.magellan.Screen

import rx.subscriptions.CompositeSubscription

class WelcomeScreen : Screen<WelcomeScreenView>(), LocationPermissionListener {
    /**
     * Cleared rather than unsubscribed in onHide, so pending location requests stop but the
     * composite still accepts subscriptions if the screen is shown again.
     */
    private var subscriptions = CompositeSubscription()

    override fun onLocationDenyResult() {
        view.onDenyLocationPermissionClick()
    }

    override fun createView(context: Context): WelcomeScreenView {
        return WelcomeScreenView(context, { subscription ->
            subscriptions.add(subscription)
        }, {
            if (context is MainActivity) {
                context.removeLocationUpdates()
            }
            // Clearing the history first makes FeaturedScreen the only entry, so Back cannot
            // return here.
            navigator.navigate(HistoryRewriter {
                it.clear()
                it.add(FeaturedScreen())
            }, NavigationType.GO)
        }, {
            showDialog {
                LocationProvider.getInstance(it).createLocationErrorDialog(it)
            }
        })
    }

    override fun onShow(context: Context?) {
        super.onShow(context)
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarVisibility(false)
            (activity as MainActivity).setBottomBarVisibility(false)
        }
        LocationProvider.getInstance(getActivity()).addLocationPermissionListener(this)
    }

    override fun onHide(context: Context?) {
        super.onHide(context)
        LocationProvider.getInstance(getActivity()).removeLocationPermissionListener(this)
        subscriptions.clear()
    }
}
