/*
 * Builds the browse screen's view: a horizontal category strip above an offers list that is a
 * two-column grid on tablets and a vertical list otherwise. The offers adapter is created once
 * during init and sends clicks to whichever OnItemClickListener is set at that moment, so the
 * owning screen can swap or clear the listener without rebuilding the adapter. Paging is driven by
 * an EndlessRecyclerViewScrollListener that turns scroll-triggered loads into
 * EndlessScrollListener.onLoadMore(page) calls. clearItems empties the list and resets that pager
 * so page counting starts again.
 */
package com.dormevel.discounts.screens.browse

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.dormevel.discounts.R
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.utils.SharedStorage
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.browse_screen.view.*

class BrowseScreenView(context: Context) : BaseScreenView<BrowseScreen>(context) {

    // Assigned in initUi during init, so the !! uses below hold for the whole life of the view.
    private var offersAdapter: OffersAdapter? = null

    private var onItemClickListener: OnItemClickListener? = null
    private var endlessScrollListener: EndlessRecyclerViewScrollListener? = null

    init {
        inflate(context, R.layout.browse_screen, this)
        initUi()
    }

    fun setCategoriesAdapter(adapter: CategoryAdapter) {
        categoriesRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        categoriesRecyclerView.adapter = adapter
    }

    fun clearItems() {
        offersAdapter!!.clear()
        offersAdapter!!.notifyDataSetChanged()
        endlessScrollListener?.resetState()
    }

    // The adapter gets the full list, but only the range fromPosition..fromPosition+count-1 is
    // announced as inserted. The caller must pass the newly appended tail, e.g. 20 existing items
    // plus 10 new means fromPosition 20 and count 10.
    fun onItemsAdded(items: List<PointOMT>, fromPosition: Int, count: Int) {
        offersAdapter!!.setItems(items)
        offersAdapter!!.notifyItemRangeInserted(fromPosition, count)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    fun clearOnItemClickListener() {
        this.onItemClickListener = null
    }

    fun setEndlessScrollListener(listener: EndlessScrollListener) {

        // This cast also succeeds on tablets, because GridLayoutManager extends
        // LinearLayoutManager.
        val layoutManager = offersList.layoutManager as LinearLayoutManager
        val scrollListener =
            object : EndlessRecyclerViewScrollListener(layoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    listener.onLoadMore(page)
                }
            }

        // Kept so clearItems can reset its paging state.
        this.endlessScrollListener = scrollListener
        offersList.addOnScrollListener(scrollListener)
    }

    fun clearScrollListener() {
        offersList.clearOnScrollListeners()
    }

    fun showProgressView() {
        progressView.visibility = View.VISIBLE
    }

    fun hideProgressView() {
        progressView.visibility = View.GONE
    }

    fun showNoOffersMsg(){
        noOffersMsg.visibility = View.VISIBLE
    }

    fun hideNoOffersMsg(){
        noOffersMsg.visibility = View.GONE
    }

    private fun initUi() {
        locationTitle.text = SharedStorage.getInstance(context).currentLocationAsString

        // The listener is read at click time, so a click that arrives after
        // clearOnItemClickListener is ignored.
        offersAdapter = OffersAdapter { pointOMT -> onItemClickListener?.onItemClick(pointOMT) }
        if (resources.getBoolean(R.bool.isTablet)) {
            offersList.layoutManager = GridLayoutManager(context, 2)
        } else {
            offersList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        offersList.adapter = offersAdapter
    }

    interface OnItemClickListener {
        fun onItemClick(offer: PointOMT)
    }

    interface EndlessScrollListener {
        fun onLoadMore(page: Int)
    }
}
