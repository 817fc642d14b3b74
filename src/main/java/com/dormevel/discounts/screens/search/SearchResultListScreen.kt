/*
 * Runs a directory search for the given term and shows the matching offers in a list. When the
 * network check passes, it shows a progress view, reads any saved zip code and fetches results.
 * Results are appended to `data`, and the view is told which index range was added. Tapping a
 * result fetches that offer's details and opens an OfferDetailsScreen. A response slower than 30
 * seconds ends in a centred timeout toast. On hide, the click listener and the results are
 * cleared, so each show starts from an empty list. Back replaces the stack just as the category
 * screen does.
 */
package com.dormevel.discounts.screens.search

import android.content.Context
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.util.Log
import android.widget.Toast
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.api.AarpApiClient
import com.dormevel.discounts.model.DirectoryOMT
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.screens.RxScreen
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.NetworkUtils
import com.dormevel.discounts.utils.SharedStorage
import com.wealthfront.magellan.NavigationType
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SearchResultListScreen (private val searchTerm: String) : RxScreen<SearchResultListScreenView>() {

    private var TAG: String = SearchResultListScreen::class.simpleName.toString()
    /**
     * Holds every result received during the current show; onItemsAdded is given the whole list
     * plus the new index range.
     */
    private var data = mutableListOf<PointOMT>()
    /**
     * Set in onShow; initUI and showTimeoutToast dereference it with !!, so they must run after
     * onShow.
     */
    private var context: Context? = null

    override fun createView(context: Context): SearchResultListScreenView {
        return SearchResultListScreenView(context)
    }

    override fun onShow(context: Context?) {
        super.onShow(context)
        // Must be stored before initUI, which reads it straight away.
        this.context = context
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarVisibility(true)
            (activity as MainActivity).setBottomBarVisibility(false)
        }
        initUI()
    }

    override fun handleBack(): Boolean {
        navigator.navigate({
            when {
                it.last is FeaturedScreen -> {
                    it.clear()
                    it.add(FeaturedScreen())
                }
                else -> {
                    it.clear()
                    it.add(BrowseScreen())
                }
            }
        }, NavigationType.GO)
        return true
    }

    override fun onHide(context: Context?) {
        super.onHide(context)
        view.clearOnItemClickListener()
        // Emptying `data` here makes the emptiness check in the next show's response handler start
        // fresh.
        clearSearchResultData()
    }

    private fun clearSearchResultData() {
        data.clear()
        view.clearSearchItems()
    }

    private fun initUI() {
        // When the check returns false nothing is requested and no progress view is shown.
        if (NetworkUtils.checkConnectionWithDialog(context!!)) {
            view.showProgressView()
            var zipParam: String? = null
            // The zip code is sent only when one is stored; otherwise null is passed.
            if (SharedStorage.getInstance(activity).isZipCodeExist) {
                zipParam = SharedStorage.getInstance(activity).zipCode
            }

            // The listener captures `zipParam`, so detail requests use the same zip code as the
            // search.
            view.setOnItemClickListener(object: SearchResultListScreenView.OnItemClickListener {
                override fun onItemClick(offer: PointOMT) {
                    // A null client means the tap silently does nothing.
                    val apiClient = AarpApiClient.getInstance(activity).getConnectionCheckApiClient(activity)
                    apiClient?.let {
                        it.getOfferDetails(zipParam, "${offer.discount_id}")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ discount ->
                                AARPAnalyticsWrapper.instance.trackOfferDetailScreenViewForMerchant(discount)
                                // Details are pushed on top of this screen with goTo, so back from
                                // details returns here.
                                navigator.goTo(OfferDetailsScreen(offer.fillDetails(discount)))
                            }) { e -> Log.d(TAG, "error: $e") }
                    }
                }
            })

            val apiClient = AarpApiClient.getInstance(activity).getConnectionCheckApiClient(activity)
            if(apiClient != null) {
                // URLEncoder uses form encoding, so "pet food" becomes "pet+food".
                val urlEncodedSearchTerm = URLEncoder.encode(searchTerm, "utf-8")
                val observable: Observable<DirectoryOMT> = apiClient.getDirectory(zipParam,urlEncodedSearchTerm, 20)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                // If no item arrives within 30 seconds, the stream fails with TimeoutException and
                // the error handler below runs.
                val subscription = observable.timeout(30, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ omt: DirectoryOMT ->

                        if (view != null) {
                            view.hideProgressView()
                            // Shows the no-result view only when nothing was loaded before and
                            // this response is also empty.
                            if (data.isEmpty() && omt.discounts.isEmpty()) {
                                view.setNoResultViewVisibility(true)
                            } else {

                                // For example, with 0 stored items and 12 returned, startIndex is
                                // 0 and onItemsAdded gets the range 0 to 12.
                                val startIndex = data.size
                                data.addAll(omt.discounts)
                                view.setNoResultViewVisibility(omt.discounts.isEmpty())
                                view.onItemsAdded(data, startIndex, data.size)
                            }
                        }
                    }) { e: Throwable ->
                        Log.d(TAG, "error: $e")
                        view.hideProgressView()
                        // Only timeouts produce a toast; other errors are just logged and the
                        // progress view hidden.
                        if (e is TimeoutException) {
                            showTimeoutToast()
                        }
                    }

                autoUnsubscribe(subscription)
            }
        }
    }
    private fun showTimeoutToast() {
        val message = context!!.getString(R.string.offer_loading_timeout_msg)
        val spannableStringResult = SpannableString(message)
        // An alignment span centres the message text inside the toast.
        spannableStringResult.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0,
            message.length - 1,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // Uses the context stored in onShow, so it must not run before the screen is shown.
        Toast.makeText(context, spannableStringResult, Toast.LENGTH_LONG).show()
    }
}
