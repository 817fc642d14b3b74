/*
 * Shows search results as a vertical list of offers, with a progress indicator and a no-results
 * message that takes the list's place. The adapter is built once in init and passes item clicks to
 * whichever listener is set at that moment, so a listener can be attached or cleared later without
 * rebuilding the adapter. New results arrive through onItemsAdded, which hands the items to the
 * adapter and then announces the inserted range.
 */
package com.dormevel.discounts.screens.search

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.dormevel.discounts.R
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.screens.browse.OffersAdapter
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.search_result_screen_layout.view.*

class SearchResultListScreenView(context: Context) : BaseScreenView<SearchResultListScreen>(context) {
    private var searchResultOffersAdapter: OffersAdapter? = null
    private var onItemClickListener: OnItemClickListener? = null

    init {
        View.inflate(context, R.layout.search_result_screen_layout, this)
        searchOffersList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The lambda reads onItemClickListener when a click happens, not when the adapter is
        // built, so a click with no listener set is silently dropped.
        searchResultOffersAdapter = OffersAdapter {
            onItemClickListener?.onItemClick(it)
        }
        searchOffersList.adapter = searchResultOffersAdapter
    }

    // The message and the list always get opposite visibilities: true shows the message and hides
    // the list.
    fun setNoResultViewVisibility(isVisible: Boolean) {
        noSearchResultText.visibility = if (isVisible) View.VISIBLE else View.GONE
        searchOffersList.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    fun showProgressView() {
        searchProgressView.visibility = View.VISIBLE
    }

    fun hideProgressView() {
        searchProgressView.visibility = View.GONE
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun clearOnItemClickListener() {
        onItemClickListener = null
    }

    interface OnItemClickListener {
        fun onItemClick(offer: PointOMT)
    }

    // The range must match where setItems placed the new rows. For example, 10 rows already shown
    // plus 5 new ones gives fromPosition 10 and count 5.
    fun onItemsAdded(items: List<PointOMT>, fromPosition: Int, count: Int) {
        // The !! relies on init having created the adapter.
        searchResultOffersAdapter!!.setItems(items)
        searchResultOffersAdapter!!.notifyItemRangeInserted(fromPosition, count)
    }

    fun clearSearchItems(){
        searchResultOffersAdapter!!.clear()
    }
}
