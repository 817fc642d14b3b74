/*
 * Builds the featured screen's view: it inflates the layout, sets up a horizontal offers list, and
 * greets the stored member by first name. Taps on offers go to a listener that can be swapped. The
 * owning screen passes in the categories adapter, sends offer data, and shows or hides the
 * progress indicator through the public methods. The offers adapter is created only in init, so
 * addOffersData depends on initUi having run first.
 */
package com.dormevel.discounts.screens.featured

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.dormevel.discounts.R
import com.dormevel.discounts.model.HomeOffer
import com.dormevel.discounts.model.HomeOffersResponse
import com.dormevel.discounts.screens.browse.CategoryAdapter
import com.dormevel.discounts.utils.SharedStorage
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.featured_screen.view.*

class FeaturedScreenView(context: Context) : BaseScreenView<FeaturedScreen>(context) {
    interface OnItemClickListener {
        fun onItemClick(offer: HomeOffer)
    }
    private var onItemClickListener: OnItemClickListener? = null
    private var offersAdapter: HomeOffersAdapter? = null
    
    init {
        inflate(context, R.layout.featured_screen, this)
        initUi()
    }

    @SuppressLint("SetTextI18n")
    private fun initUi() {
        // The lambda reads onItemClickListener when a tap happens, so a listener set or cleared
        // later takes effect without rebuilding the adapter. Taps that arrive while it is null are
        // dropped.
        offersAdapter = HomeOffersAdapter { offer -> onItemClickListener?.onItemClick(offer) }
        featuredList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        featuredList.adapter = offersAdapter

        // The greeting changes only when a member is stored; otherwise the layout's default text
        // stays.
        SharedStorage.getInstance(context!!).aaarpMember?.let {
            welcomeMsg.text = "${it.firstName}, ${resources.getString(R.string.featured_welcome_msg)}"
        }
    }

    fun setCategoriesAdapter(adapter: CategoryAdapter) {
        categoriesList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        categoriesList.adapter = adapter
    }
    
    fun addOffersData(offersData: HomeOffersResponse) {
        descriptionMsg.text = offersData.title
        // Replaces the whole list shown, so each call discards the offers from earlier calls.
        offersAdapter!!.setItems(offersData.offers)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener;
    }

    fun clearOnItemClickListener() {
        onItemClickListener = null;
    }
    
    fun showProgressView() {
        progressView.visibility = View.VISIBLE
    }

    fun hideProgressView() {
        progressView.visibility = View.GONE
    }
}
