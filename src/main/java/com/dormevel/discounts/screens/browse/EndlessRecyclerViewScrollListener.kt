package com.dormevel.discounts.screens.browse

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page once the last visible row comes within a few rows of the end. A load is
 * pending from the ask until the item count grows.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    // Rows left below the last visible one when the next page is asked for; a grid counts its
    // columns too.
    private val visibleThreshold = 5 * ((layoutManager as? GridLayoutManager)?.spanCount ?: 1)
    // The screen loads page 1 itself, so the first page asked for here is 2.
    private var currentPage = 1
    private var previousTotalItemCount = 0
    private var loading = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= totalItemCount) {
            loading = true
            currentPage++
            onLoadMore(currentPage, totalItemCount, view)
        }
    }

    fun resetState() {
        currentPage = 1
        previousTotalItemCount = 0
        loading = true
    }
}
