/*
 * Runs the home screen. Showing it registers a Wi-Fi state receiver, shows the action and bottom
 * bars, clears any search and loads offers and categories together. Offer taps fetch details and
 * open a details screen, and "browse all" resets the back stack to a browse screen. Hiding it
 * unregisters the receiver and drops the item listener. Wi-Fi changes call back into the same load
 * path, and a dialog guard, reset on each showing, keeps the connection dialog from repeating.
 */
package com.dormevel.discounts.screens.featured

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Handler
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.api.AarpApiClient
import com.dormevel.discounts.api.HomeAarpApiClient
import com.dormevel.discounts.model.Category
import com.dormevel.discounts.model.HomeOffer
import com.dormevel.discounts.screens.RxScreen
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.browse.CategoryAdapter
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.dormevel.discounts.screens.search.SearchBarBehaviorStrategy
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.NetworkUtils
import com.dormevel.discounts.utils.SharedStorage
import com.dormevel.discounts.wifi.WifiBroadcastReceiver
import com.dormevel.discounts.wifi.WifiReceiverCallback
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.wealthfront.magellan.NavigationType
import com.wealthfront.magellan.support.SingleActivity
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FeaturedScreen : RxScreen<FeaturedScreenView>(), WifiReceiverCallback {

    val TAG: String = FeaturedScreen::class.java.simpleName

    /**
     * Holds the pending combined home load so that a later reload can cancel it first.
     */
    private var subscription: Subscription? = null
    /**
     * Assigned only inside the zip callback, so reading it before a load has succeeded throws
     * UninitializedPropertyAccessException.
     */
    lateinit var categoryAdapter: CategoryAdapter
    /**
     * Null until createView runs; later methods read it with !!, so they rely on the view having
     * been created.
     */
    var context: Context? = null

    /**
     * Limits the no-connection dialog to one appearance per showing of the screen.
     */
    private var isWifiDialogWasShowed = false
    /**
     * A new receiver is made on each showing and unregistered in onHide.
     */
    private var wifiReceiver: WifiBroadcastReceiver? = null

    override fun createView(context: Context): FeaturedScreenView {
        this.context = context
        return FeaturedScreenView(context)
    }

    override fun onShow(context: Context?) {
        isWifiDialogWasShowed = false
        // Registered before the first load, so a Wi-Fi change during that load can already trigger
        // a reload.
        initWifiReceiver(context!!)

        if (getActivity() is MainActivity) {
            (getActivity() as MainActivity).setActionBarVisibility(true)
            (getActivity() as MainActivity).setBottomBarVisibility(true)
            // Runs only when the host is MainActivity, together with the bar visibility changes.
            clearSearchTerm()
        }

        loadHomeData()

        // Set again on every showing and removed in onHide, so taps only act while the screen is
        // shown.
        getView().setOnItemClickListener(object : FeaturedScreenView.OnItemClickListener {
            override fun onItemClick(offer: HomeOffer) {
                val apiClient = AarpApiClient.getInstance(getActivity())
                val connectionCheckApiClient = apiClient.getConnectionCheckApiClient(getActivity()!!)
                val savedZipCode = SharedStorage.getInstance(getActivity()).zipCode
                // Uses the saved zip code when it has text; for example an empty saved value falls
                // back to the current location string.
                val zipCode =
                    if (!savedZipCode.isEmpty()) savedZipCode
                    else SharedStorage.getInstance(getActivity()).currentLocationAsString

                // Spaces are stripped from the offer id, so "12 34" is requested as "1234". If the
                // client is null, the ?. chain sends no request and gives no feedback.
                connectionCheckApiClient?.getOfferDetails(zipCode, offer.offerId.replace(" ",""))
                        ?.subscribeOn(Schedulers.io())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe(
                                { discount ->
                                    AARPAnalyticsWrapper.getInstance().trackOfferDetailsFeaturedScreen(discount)
                                    // Stops a second details screen being pushed when a response
                                    // arrives after one is already open, for example after a
                                    // double tap.
                                    if (navigator.currentScreen() !is OfferDetailsScreen) {
                                        // Builds the point from the tapped offer and merges the
                                        // fetched details into it before navigating.
                                        val pointOMT = offer.toPoint()!!.fillDetails(discount)
                                        navigator.goTo(OfferDetailsScreen(pointOMT))
                                    }
                                },
                                { e -> Log.e(TAG, "Exception occurred while fetching offer details.", e) }
                        )
            }
        })

        getView().findViewById<TextView>(R.id.browseAllBtn).setOnClickListener {
            // Does nothing when browse is already current; otherwise clears the stack so the
            // browse screen becomes the only entry.
            if (SingleActivity.getNavigator().currentScreen() !is BrowseScreen) {
                SingleActivity.getNavigator().navigate({ stack ->
                    stack.clear()
                    stack.add(BrowseScreen())
                }, NavigationType.GO)
            }
        }
    }

    override fun onResume(context: Context?) {
        super.onResume(context)
        // Stays null unless the host is MainActivity, in which case selecting the tab is skipped.
        var navigation : AHBottomNavigation? = null
        if(getActivity() is MainActivity)
            navigation = (getActivity() as MainActivity).findViewById(R.id.navigation)
        // Marks the first bottom tab as current each time this screen resumes.
        navigation?.setCurrentItem(0)
    }

    override fun onHide(context: Context?) {
        super.onHide(context)
        if (wifiReceiver != null) {
            // Unregisters the receiver registered in onShow.
            context!!.unregisterReceiver(wifiReceiver)
        }
        getView().clearOnItemClickListener()
    }

    private fun loadHomeData() {
        Log.d(TAG, "loadHomeData")
        val apiClient = HomeAarpApiClient.getInstance(getActivity())
        // A null client sends the load to the connection dialog branch instead of making requests.
        val connectionCheckApiClient = apiClient.getConnectionCheckApiClient(getActivity()!!)
        getView().showProgressView()
        if (connectionCheckApiClient != null) {
            val offersResponseObservable = connectionCheckApiClient.getHomeOffers()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            val categoryResponseObservable = connectionCheckApiClient.getHomeCategories()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            // Zip emits only after both the offers and the categories responses arrive, so the
            // progress view stays until both are in. The 30-second timeout covers the combined
            // wait, and any error, including a throw inside this block, goes to the error handler
            // below. A reload replaces a load still pending.
            subscription?.unsubscribe()
            subscription = Observable.zip(offersResponseObservable, categoryResponseObservable, { offersResponse, categoriesResponse ->
                view.hideProgressView()
                view.addOffersData(offersResponse)
                Log.d(TAG, "addOffersData")
                val categories = ArrayList<Category>()
                for (homeCategory in categoriesResponse.categories) {
                    // This title is mapped to RESTAURANTS directly. Other titles are looked up,
                    // and the !! makes an unknown title abort the whole load.
                    val category = if (homeCategory.title == "Dining & Entertainment") {
                        Category.RESTAURANTS
                    } else {
                        Category.getCategoryByTitle(homeCategory.title)!!
                    }
                    categories.add(category)
                }
                // A category tap saves its title and replaces the back stack with a browse screen
                // for that category.
                categoryAdapter = CategoryAdapter(categories) { category ->
                    SharedStorage.getInstance(context!!).saveSelectedCategory(category.title)
                    navigator.navigate({ stack ->
                        stack.clear()
                        stack.add(BrowseScreen(category))
                    }, NavigationType.GO)
                }
                if (view != null) view.setCategoriesAdapter(categoryAdapter)

                // Highlights the category saved by an earlier tap, so the last choice stays marked
                // after a reload.
                if (SharedStorage.getInstance(context!!).selectedCategory != null) {
                    categoryAdapter.setSelectedCategory(SharedStorage.getInstance(context!!).selectedCategory!!)
                    Log.d(TAG, "setSelectedCategory")
                }
            }).timeout(30, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        // do nothing
                    },
                    { e ->
                        Log.e(TAG, "error: " + e, e)
                        // The view can be gone by the time the error arrives.
                        if (view != null) {
                            view.hideProgressView()
                        }
                        // Only a timeout shows the toast; other errors are just logged after the
                        // progress view is hidden.
                        if (e is TimeoutException) {
                            showTimeoutToast()
                        }
                    })
            autoUnsubscribe(subscription)
        } else {
            if (!isWifiDialogWasShowed) {
                // Set before the dialog is shown, so a reload while it is open doesn't open a
                // second one.
                isWifiDialogWasShowed = true
                NetworkUtils.checkConnectionWithDialog(context!!)
            }
        }
    }

    /**
     * Called by the receiver when the Wi-Fi network state changes.
     */
    override fun onCurrentWifiChanged(isConnected: Boolean) {
        Log.d(TAG, "onCurrentWifiChanged, isConnected: " + isConnected)
        // The reload waits 500 ms and runs only when Wi-Fi is connected and the screen still shows.
        Handler().postDelayed({
            if (isConnected && view != null) {
                loadHomeData()
            }
        }, 500)
    }

    private fun clearSearchTerm() {
        SearchBarBehaviorStrategy.getInstance(activity).currentSearchStrategy = null

        if (activity is MainActivity) {
            (activity as MainActivity).clearSearchRequest()
        }

        SearchBarBehaviorStrategy.getInstance(activity).currentSearchStrategy = SearchBarBehaviorStrategy.Strategy.DEFAULT
    }

    private fun showTimeoutToast() {
        val warningText = context!!.getString(R.string.offer_loading_timeout_msg)
        val centeredToastText = SpannableString(warningText)
        // Applies centre alignment to the toast text before it is shown for the long duration.
        centeredToastText.setSpan(
                AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0, warningText.length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        Toast.makeText(context, centeredToastText, Toast.LENGTH_LONG).show()
    }

    private fun initWifiReceiver(context: Context) {
        // Passes this screen as the callback and listens only for network state change broadcasts.
        wifiReceiver = WifiBroadcastReceiver(this)
        val intentFilter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        context.registerReceiver(wifiReceiver, intentFilter)
    }
}
