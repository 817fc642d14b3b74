/*
 * Shows a browsable, paged list of discount offers for a chosen category and reloads it when the
 * category, the stored location or the wifi connection changes. Each page comes from three API
 * calls: nearby, online and non time-limited offers. Their results are zipped into one list,
 * filtered, appended to `data` and pushed to the view by position. `data`, `dataMap` and
 * `subscription` are shared by the load paths, and `loadOffersForCategory` resets them before
 * requesting page 1 again. Listeners and the wifi receiver are set up in `onShow` and torn down in
 * `onHide`, so those two calls must stay paired.
 */
package com.dormevel.discounts.screens.browse

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.api.AarpApiClient
import com.dormevel.discounts.model.Category
import com.dormevel.discounts.model.ModelOMT
import com.dormevel.discounts.model.OnlineOffersResponse
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.screens.RxScreen
import com.dormevel.discounts.screens.location.LocationScreen
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.dormevel.discounts.screens.search.SearchBarBehaviorStrategy
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.LocationProvider
import com.dormevel.discounts.utils.NetworkUtils
import com.dormevel.discounts.utils.SharedStorage
import com.dormevel.discounts.utils.Utils
import com.dormevel.discounts.views.WrapWidthTextView
import com.dormevel.discounts.wifi.WifiBroadcastReceiver
import com.dormevel.discounts.wifi.WifiReceiverCallback
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.android.gms.common.util.CollectionUtils
import com.wealthfront.magellan.DialogCreator

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func3
import rx.schedulers.Schedulers

/**
 * Screen that owns the offer list state and reacts to wifi changes through
 * `WifiReceiverCallback.onCurrentWifiChanged`.
 */
class BrowseScreen() : RxScreen<BrowseScreenView>(), WifiReceiverCallback {
    /**
     * Set in `onShow` and read with `!!` by the load and dialog helpers, so those helpers must not
     * run before the first `onShow`.
     */
    var context: Context? = null
    private var wifiReceiver: WifiBroadcastReceiver? = null

    val TAG = BrowseScreen::class.java.simpleName
    private var subscription: Subscription? = null

    /**
     * Keys are the page numbers already loaded and act as a guard in `loadOffers`; insertion order
     * is kept by `LinkedHashMap`.
     */
    val dataMap: MutableMap<Int, List<PointOMT>> = LinkedHashMap()
    /**
     * Every loaded offer across pages in display order; the view is told about new items by their
     * start index in this list.
     */
    var data = mutableListOf<PointOMT>()
    private lateinit var categoryAdapter: CategoryAdapter
    /**
     * Null means no explicit choice, and every reader falls back to `Category.LTO`.
     */
    private var selectedCategory: Category? = null

    /**
     * Opens the screen with a category already chosen, which `initCategories` prefers over the
     * stored category.
     */
    constructor(category: Category) : this() {
        selectedCategory = category
    }

    override fun createView(context: Context) = BrowseScreenView(context)

    override fun onShow(context: Context?) {
        super.onShow(context)
        // A null context is rejected up front, because the receiver registration and every
        // `context!!` below depend on it.
        context ?: throw NullPointerException()
        initWifiReceiver(context)
        if (activity is MainActivity) {
            (activity as MainActivity).apply {
                setActionBarVisibility(true)
                setBottomBarVisibility(true)
                clearSearchTerm()
            }
        }

        this.context = context
        setSearchHint(context)
        initCategories()
        initOnScrollListener()
        // On a first show the list is fetched from page 1; when returning to the screen, the kept
        // offers are re-added to the new view from index 0 without a request.
        if (data.isEmpty()) {
            loadOffers(selectedCategory ?: Category.LTO, true, 1)
        } else {
            view.onItemsAdded(data, 0, data.size)
        }
        view.apply {
            setOnItemClickListener(object: BrowseScreenView.OnItemClickListener {
                override fun onItemClick(offer: PointOMT) {
                    val apiClient = AarpApiClient.getInstance(activity).getConnectionCheckApiClient(activity)
                    var zipcode = SharedStorage.getInstance(activity).zipCode
                    // fall back to the current location when no zip code is stored
                    if (zipcode.isEmpty()) {
                        zipcode = SharedStorage.getInstance(activity).currentLocationAsString
                    }
                    // Failures are only logged, and the user stays on this screen.
                    apiClient?.getOfferDetails(zipcode, offer.discount_id.toString())
                            ?.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe({ response ->
                                val analyticsWrapper = AARPAnalyticsWrapper.getInstance()
                                analyticsWrapper.trackOfferDetailScreenViewForMerchant(response)
                                // Guards against pushing a second details screen when another
                                // response arrives after the first navigation.
                                if (navigator.currentScreen() !is OfferDetailsScreen) {
                                    navigator.goTo(OfferDetailsScreen(offer.fillDetails(response)))
                                }
                            }) { _ ->
                                Log.e(TAG, "Exception occurred while fetching offer details.")
                            }
                }
            })
            findViewById<TextView>(R.id.changeLocation).setOnClickListener {
                navigator.goTo(LocationScreen())
            }
        }

        // Each address emission reloads the current category from page 1, and the location title
        // is refreshed first; the view check skips work once the screen is hidden.
        autoUnsubscribe(LocationProvider.getInstance(activity)
                .latestAddress
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (view != null){
                        view.findViewById<WrapWidthTextView>(R.id.locationTitle)
                                .text = SharedStorage.getInstance(activity).currentLocationAsString
                        loadOffersForCategory(selectedCategory ?: Category.LTO)
                    }
                }) {})

        // Covers a location change made while the screen was away: kept data would be stale, so it
        // is cleared and refetched.
        if (data.isNotEmpty() && SharedStorage.getInstance(activity).isCurrentLocationChanged) {
            loadOffersForCategory(selectedCategory ?: Category.LTO)
        }
    }

    /**
     * The category is resolved in order: constructor argument, then the stored category, then
     * `LTO`. In the last case `selectedCategory` stays null, and readers treat that as `LTO`.
     */
    private fun initCategories() {
        // Tapping a category resets the list and loads its first page.
        categoryAdapter = CategoryAdapter(Category.values().toMutableList()) { category ->
            loadOffersForCategory(category)
        }
        view.setCategoriesAdapter(categoryAdapter)
        if (selectedCategory != null) {
            categoryAdapter.setSelectedCategory(selectedCategory!!)
        } else {
            if (SharedStorage
                    .getInstance(context!!)
                    .selectedCategory != null) {
                selectedCategory = SharedStorage.getInstance(context!!).selectedCategory
                categoryAdapter.setSelectedCategory(SharedStorage
                        .getInstance(context!!)
                        .selectedCategory!!)
            } else {
                categoryAdapter.setSelectedCategory(Category.LTO)
            }
        }

    }

    /**
     * Undoes what `onShow` set up, so a show followed by a hide leaves no receiver or listener
     * attached.
     */
    override fun onHide(context: Context?) {
        super.onHide(context)
        if (wifiReceiver != null) {
            context!!.unregisterReceiver(wifiReceiver)
        }
        view.clearScrollListener()
        view.clearOnItemClickListener()
    }

    override fun onResume(context: Context?) {
        super.onResume(context)
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<AHBottomNavigation>(R.id.navigation).apply {
                // Marks the second bottom navigation item as current while this screen is resumed.
                currentItem = 1
            }
        }
    }

    /**
     * Fetches one page of offers for `category`. Without a connection it returns after the check,
     * and it makes no request for a page already in `dataMap`. The category title is saved before
     * those checks, so it is stored even when no request is made.
     */
    private fun loadOffers(category: Category, withLTO: Boolean, page: Int) {
        SharedStorage.getInstance(context!!).saveSelectedCategory(category.title)
        Log.d(TAG, "loadOffers, page = $page")
        if (!NetworkUtils.checkConnectionWithDialog(context!!)) return
        // pages already loaded are not requested again
        if (dataMap.containsKey(page)){
            Log.d(TAG, "loadOffers, returned page = $page")
            return
        }
        view.showProgressView()

        var zipCode: String? = null
        var lat: String? = null
        var lon: String? = null
        var timeLimited: Int? = 0
        var limit: Int? = 20
        var categoryKey: String? = null

        // Location parameters are picked in order: stored zip code, then the current location
        // string sent as a zip, then latitude and longitude. Only the last case sends lat/lon.
        if (SharedStorage.getInstance(activity).isZipCodeExist) {
            zipCode = SharedStorage.getInstance(activity).zipCode
        }
        else if (SharedStorage.getInstance(activity).isCurrentLocationExists) {
            zipCode = SharedStorage.getInstance(activity).currentLocationAsString
        }
        else {
            lat = SharedStorage.getInstance(activity).latitude
            lon = SharedStorage.getInstance(activity).longtitude
        }
        // Callers always pass true, so `timeLimited` is sent as 1 and the default of 0 is not used
        // by them.
        if (withLTO) {
            timeLimited = 1
        }
        // Categories with no ids send a null category key. Otherwise the title is sent, with one
        // title mapped to the server's name: "Restaurants & Entertainment" becomes "Dining &
        // Entertainment".
        if (category.ids.isNotEmpty()) {
            categoryKey = when (category.title) {
                "Restaurants & Entertainment" -> "Dining & Entertainment"
                else -> category.title
            }
        }
        // Page size is 200 for `LTO` and `ALL` and 20 for every other category.
        if (category == Category.LTO || category == Category.ALL) {
            limit = 200
        }

        // The `!!` fails if the client factory returns null.
        val apiClient = AarpApiClient.getInstance(activity).getConnectionCheckApiClient(activity)!!

        val onlineO: Observable<OnlineOffersResponse> =
            apiClient.getOnlineOffers(categoryKey,
                              zipCode,
                              lat,
                              lon,
                              limit,
                              page)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())

        val nearbyO: Observable<ModelOMT> =
            apiClient.getNearbyOffers(categoryKey,
                              zipCode,
                              lat,
                              lon,
                              timeLimited,
                              true,
                              limit,
                              "closest",
                              page)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())

        val nonLtoO: Observable<ModelOMT> =
            apiClient.getNonLTOOffers(categoryKey,
                              page,
                              limit,
                              true,
                              "closest",
                              lat, lon, zipCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())

        // `zip` waits until all three calls have each emitted, and then builds a single list. An
        // error from any one of them, or no result within 30 seconds, goes to the error handler
        // instead.
        subscription =
            Observable.zip(
                    nearbyO,
                    onlineO,
                    nonLtoO,
                    Func3<ModelOMT,
                            OnlineOffersResponse,
                            ModelOMT ,
                            List<PointOMT>> { nearbyResponse,
                                           onlineResponse,
                                           nonLtoResponse ->
                        val combined = ArrayList<PointOMT>()

                        // Offers are appended in a fixed order, nearby then non time-limited then
                        // online, before filtering.
                        if (!CollectionUtils.isEmpty(nearbyResponse.points)) {
                            nearbyResponse.points.forEach {
                                combined.add(it)
                            }
                        }
                        if (!CollectionUtils.isEmpty(nonLtoResponse.points)) {
                            nonLtoResponse.points.forEach {
                                combined.add(it)
                            }
                        }
                        if (!CollectionUtils.isEmpty(onlineResponse.discounts)) {
                            onlineResponse.discounts.forEach {
                                combined.add(it)
                            }
                        }
                        // The `LTO` result goes through the time-limited filter, and any other
                        // category goes through duplicate removal and sorting.
                        if (category == Category.LTO) {
                            Utils.filterTimeLimitedOffers(combined)
                        } else {
                            Utils.filterOutDuplicateOffersAndSort(combined)
                        }
                    })
                    .timeout(30, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ({ response ->
                        if (data.isEmpty() && response.isEmpty()) {
                            view.apply {
                                clearItems()
                                hideProgressView()
                                showNoOffersMsg()
                            }
                        } else {
                            view.hideNoOffersMsg()
                            view.hideProgressView()

                            // `startPosition` is taken before appending, so the view can insert
                            // exactly `response.size` rows. For example, 20 existing plus 15 new
                            // gives an insert at 20 with a count of 15.
                            val startPosition = data.size
                            data.addAll(response)
                            dataMap[page] = data
                            view.onItemsAdded(data, startPosition, response.size)

                            var notNearbyOffers = true

                            // An offer counts as nearby only with a distance below 20 that is not
                            // exactly 0.0. Offers at 35.2 and 0.0 leave `notNearbyOffers` true.
                            data.forEach {
                                val distance = it.distance
                                if (distance < 20 && distance != 0.0) { notNearbyOffers = false }
                            }

                            // The change-location prompt is skipped for `LTO`, and it is also
                            // skipped once the stored flag is false.
                            if (notNearbyOffers && (selectedCategory ?: Category.LTO) != Category.LTO) {
                                if (SharedStorage.getInstance(context!!).isUpdateLocationDialogShouldBeShown) {
                                    showDialog(DialogCreator{ createChangeLocationDialog(it) })
                                }
                            }

                            // don't show the update location dialog again
                            if (SharedStorage.getInstance(context!!).isUpdateLocationDialogShouldBeShown) {
                                SharedStorage.getInstance(context!!).isUpdateLocationDialogShouldBeShown = false
                            }
                        }
                }, {error ->
                    Log.d(TAG, "error: $error")
                    view.hideProgressView()
                    if (error is TimeoutException) {
                        showTimeoutToast()
                    }
                })
        // The request is handed to the screen's auto-unsubscribe handling as well as kept in
        // `subscription` for cancellation on a category change.
        autoUnsubscribe(subscription)
    }

    override fun onCurrentWifiChanged(isConnected: Boolean) {
        Log.d(TAG, "onCurrentWifiChanged, isConnected: $isConnected")
        // Runs one second after the wifi state changes and reloads only on connect while the screen
        // still shows. If page 1 is already in dataMap, loadOffers returns without a request.
        Handler().postDelayed ({
            if(isConnected && view != null) {
                loadOffers(selectedCategory ?: Category.LTO, true, 1)
            }
        }, 1000)
    }

    private fun initOnScrollListener(){
        // The page number comes from the view's endless scroll listener, and a page already in
        // `dataMap` is ignored by `loadOffers`.
        view.setEndlessScrollListener(object : BrowseScreenView.EndlessScrollListener{
            override fun onLoadMore(page: Int) {
                loadOffers(selectedCategory ?: Category.LTO, true, page)
            }
        })
    }
    private fun setSearchHint(context: Context?) {
        if (activity is MainActivity) {
            val hint = context!!.resources.getString(R.string.title_search)
            (activity as MainActivity).setSearchHint(hint)
        }
    }

    /**
     * Resets the list and loads page 1 of `category`. Only `LTO` is pushed to the adapter here,
     * while other categories reach this method from the adapter's own tap.
     */
    private fun loadOffersForCategory(category: Category) {
        if (category == Category.LTO) {
            categoryAdapter.setSelectedCategory(Category.LTO)
        }
        AARPAnalyticsWrapper.getInstance().trackFilter(category.title)
        // A request still in flight is cancelled so its late response can't append old-category
        // offers to the cleared list.
        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription!!.unsubscribe()
            subscription = null
        }
        view.apply {
            clearItems()
        }
        data.clear()
        // `dataMap` must be cleared, otherwise the page-1 guard in `loadOffers` would return
        // without fetching.
        dataMap.clear()
        selectedCategory = category
        SharedStorage.getInstance(context!!).saveSelectedCategory(category.title)
        loadOffers(category, true, 1)
    }
    /**
     * Resets the search bar strategy, clearing it to null, then clearing the activity's search
     * request, then setting `DEFAULT`.
     */
    private fun clearSearchTerm() {
        SearchBarBehaviorStrategy
                .getInstance(activity)
                .currentSearchStrategy = null
        if (activity is MainActivity) {
            (activity as MainActivity).clearSearchRequest()
        }
        SearchBarBehaviorStrategy
                .getInstance(activity)
                .currentSearchStrategy = SearchBarBehaviorStrategy.Strategy.DEFAULT
    }

    /**
     * The toast text is wrapped in a centre alignment span before it is shown.
     */
    private fun showTimeoutToast() {
        val toastString = context!!.getString(R.string.offer_loading_timeout_msg)
        val spannableString = SpannableString(toastString)
        spannableString
                .setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                         0,
                         toastString.length-1,
                         Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        Toast.makeText(context, spannableString, Toast.LENGTH_LONG).show()
    }

    /**
     * Builds the location prompt shown after a load finds no nearby offers; its OK button only
     * dismisses it.
     */
    internal fun createChangeLocationDialog(context: Context): AlertDialog {
        return AlertDialog.Builder(context)
                .setTitle(R.string.update_location_title)
                .setMessage(R.string.change_loction_message)
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .create()
    }

    /**
     * A new receiver is registered on each show for network state broadcasts, delivering changes
     * to `onCurrentWifiChanged`, and `onHide` unregisters it.
     */
    private fun initWifiReceiver(context: Context) {
        wifiReceiver = WifiBroadcastReceiver(this)
        val intentFilter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        context.registerReceiver(wifiReceiver, intentFilter)
    }
}
