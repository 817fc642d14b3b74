/*
 * Inflates the category list layout into this view and lets the screen attach the adapter, laid
 * out as a top-to-bottom vertical list.
 */
package com.dormevel.discounts.screens.search

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.dormevel.discounts.R
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.search_category_list_screen_layout.view.*

class SearchCategoryListScreenView(context: Context) : BaseScreenView<SearchCategoryListScreen>(context) {

    init {
        View.inflate(context, R.layout.search_category_list_screen_layout, this)
    }

    fun setPopularCategoriesAdapter(popularCategoryAdapter: PopularCategoryAdapter) {
        // A new layout manager is set on every call, matching the screen replacing the adapter
        // each time it is shown.
        popularCategoryRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        popularCategoryRecyclerView.adapter = popularCategoryAdapter
    }
}
