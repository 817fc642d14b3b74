/*
 * Holds the suggestion RecyclerView and a no-suggestion message, and always shows exactly one of
 * them. The screen supplies the adapter and toggles which of the two is visible.
 */
package com.dormevel.discounts.screens.search

import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.widget.LinearLayout
import com.dormevel.discounts.R
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.search_suggestion_list_layout.view.*

class SearchSuggestionListScreenView(context: Context) : BaseScreenView<SearchSuggestionListScreen>(context) {
    init {
        inflate(context, R.layout.search_suggestion_list_layout, this)
        // Fills the message with an empty term, so it has text before the first update.
        setNoSuggestionTerm("")
    }

    // Sets a vertical layout, the adapter and a divider between rows.
    fun setSuggestionListAdapter(suggestionListAdapter: SuggestionListAdapter) {
        searchSuggestionRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
        searchSuggestionRecyclerView.adapter = suggestionListAdapter
        searchSuggestionRecyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayout.VERTICAL))
    }

    fun setSuggestionVisibility(isVisible: Boolean) {
        searchSuggestionRecyclerView.visibility = if (isVisible) VISIBLE else GONE
        noSuggestionTextView.visibility = if (isVisible) GONE else VISIBLE
    }

    fun setNoSuggestionTerm(searchText: String) {
        // The search text is the format argument of the string resource.
        noSuggestionTextView.text = resources.getString(R.string.no_suggestion_string, searchText)
    }
}
