/*
 * Contract for an object that handles a search view's focus and query changes and holds that view.
 */
package com.dormevel.discounts.screens.search

import android.support.v7.widget.SearchView
import android.view.View

/**
 * Must to determine search view operations
 *
 */
interface ISearchViewOperation : View.OnFocusChangeListener,
    SearchView.OnQueryTextListener {
    fun setSearchView(searchView: SearchView?)
    fun getSearchView(): SearchView?
}
