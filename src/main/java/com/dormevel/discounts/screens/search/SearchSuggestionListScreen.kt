/*
 * Shows search suggestions and passes a tapped suggestion to the callback given in the
 * constructor. On each show it makes the action bar visible and hides the bottom bar when hosted
 * by MainActivity, then attaches its adapter to the view. Callers push text and candidates through
 * updateSuggestionList, which picks between the list and a no-suggestion message. Back wipes the
 * history and starts over at a fresh root screen.
 */
package com.dormevel.discounts.screens.search

import android.content.Context
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.wealthfront.magellan.NavigationType
import com.wealthfront.magellan.Screen

class SearchSuggestionListScreen(private val suggestionClickCallback: (String) -> Unit) : Screen<SearchSuggestionListScreenView>() {
    /**
     * The screen owns the adapter, which starts empty, so its contents stay with the screen rather
     * than with any one view.
     */
    private val suggestionListAdapter = SuggestionListAdapter(arrayListOf(), { suggestionClickCallback(it) })

    override fun createView(context: Context): SearchSuggestionListScreenView =
        SearchSuggestionListScreenView(context)

    override fun onShow(context: Context?) {
        super.onShow(context)
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarVisibility(true)
            (activity as MainActivity).setBottomBarVisibility(false)
        }
        // Runs after super.onShow because it calls into the view.
        initSuggestionAdapter()
    }

    override fun handleBack(): Boolean {
        // Replace the whole history with a fresh instance of the root screen
        navigator.navigate({ stack ->
            when {
                // Only a FeaturedScreen as the stack's last entry keeps Featured as the root. Any
                // other screen resets the stack to a new BrowseScreen.
                stack.last is FeaturedScreen -> {
                    stack.clear()
                    stack.add(FeaturedScreen())
                }
                else -> {
                    stack.clear()
                    stack.add(BrowseScreen())
                }
            }
        }, NavigationType.GO)
        // Returning true marks back as handled, so no further back handling follows.
        return true
    }

    fun updateSuggestionList(searchText: String, suggestionList: List<String>) {
        // The message text is set on every call, so it is current whenever the list is hidden.
        view.setNoSuggestionTerm(searchText)
        // One case-insensitive match is enough to show the whole unfiltered list. For example,
        // "piz" with ["Pizza", "Sushi"] shows both entries, while ["Sushi"] shows the message. On
        // no match the adapter keeps its previous entries, just hidden.
        if (suggestionList.any { it.contains(searchText, true) }) {
            suggestionListAdapter.updateSuggestions(searchText, suggestionList)
            view.setSuggestionVisibility(true)
        } else {
            view.setSuggestionVisibility(false)
        }
    }

    private fun initSuggestionAdapter() {
        view.setSuggestionListAdapter(suggestionListAdapter)
    }
}
