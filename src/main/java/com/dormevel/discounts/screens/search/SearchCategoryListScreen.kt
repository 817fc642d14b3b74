/*
 * Lists every Category as a tappable "popular category" row and handles the tap. A tap records the
 * choice and saves its title. It then hides the keyboard, empties and unfocuses the activity's
 * search box, and resets navigation to a BrowseScreen for that category. The view's adapter is
 * rebuilt each time the screen is shown. On back, the whole stack is replaced by a fresh
 * FeaturedScreen if its last entry is a FeaturedScreen, and otherwise by a fresh BrowseScreen.
 */
package com.dormevel.discounts.screens.search

import android.content.Context
import android.support.v7.widget.SearchView
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.model.Category
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.SharedStorage
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.NavigationType
import com.wealthfront.magellan.Screen

class SearchCategoryListScreen : Screen<SearchCategoryListScreenView>() {

    override fun createView(context: Context): SearchCategoryListScreenView {
        return SearchCategoryListScreenView(context)
    }

    override fun onShow(context: Context?) {
        super.onShow(context)
        // The bars are only toggled when hosted by MainActivity; any other activity keeps its own
        // bar state.
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarVisibility(true)
            (activity as MainActivity).setBottomBarVisibility(false)
        }
        // Runs on every show, so a new adapter replaces the previous one each time.
        initPopularCategories()
    }

    override fun handleBack(): Boolean {
        // Clearing before adding leaves exactly one screen, so back never returns to this search
        // screen.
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
        // Returning true reports the back press as handled here.
        return true
    }

    private fun initPopularCategories() {
        // Category.values() yields every enum constant in declaration order, so the list always
        // shows all categories.
        view.setPopularCategoriesAdapter(PopularCategoryAdapter(Category.values().toMutableList()) { category ->
            AARPAnalyticsWrapper.instance.trackFilter(category.title)
            SharedStorage.getInstance(activity).saveSelectedCategory(category.title)
            Utils.hideKeyboard(view, activity)
            if (activity != null && activity is MainActivity) {
                // Passing false clears the text without submitting an empty query.
                activity.findViewById<SearchView>(R.id.searchView).setQuery("", false)
                activity.findViewById<SearchView>(R.id.searchView).clearFocus()
            }
            // The chosen category becomes the only screen on the stack.
            navigator.navigate({
                it.clear()
                it.add(BrowseScreen(category))
            }, NavigationType.GO)
        })
    }
}
