/*
 * Adapts a list of suggestion strings for a RecyclerView, bolding the current search term inside
 * each row and reporting taps with the row's text. updateSuggestions swaps the rows and the term
 * together and then refreshes every row. Each bind reads the term at that moment, so all rows use
 * the latest term.
 */
package com.dormevel.discounts.screens.search

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dormevel.discounts.R

/**
 * The list passed in is the adapter's backing store and is emptied and refilled in place.
 */
class SuggestionListAdapter(
    private val suggestionList: ArrayList<String>,
    private val clickListener: (String) -> Unit
) : RecyclerView.Adapter<SuggestionListAdapter.ViewHolder>() {
    /**
     * One term is shared by every row. It starts empty, which bolds nothing.
     */
    private var currentSearchTerm = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.search_suggestion_layout, parent, false)
        )

    override fun getItemCount(): Int = suggestionList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(suggestionList[position], clickListener, currentSearchTerm)
    }

    fun updateSuggestions(searchText: String, updatedList: List<String>) {
        currentSearchTerm = searchText
        suggestionList.clear()
        suggestionList.addAll(updatedList)
        // A full refresh is used because both the rows and the bold term may have changed.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(suggestion: String, clickListener: (String) -> Unit, searchTerm: String) {
            itemView.findViewById<TextView>(R.id.searchSuggestionText).text = highlightSuggestionText(suggestion, searchTerm)
            // The listener is set again on each bind, so a recycled row reports its current
            // suggestion.
            itemView.setOnClickListener { clickListener(suggestion) }
        }

        // Bolds the first case-insensitive occurrence of the search term
        private fun highlightSuggestionText(suggestion: String, searchTerm: String): SpannableStringBuilder {
            // Both strings are lowercased before the search, which makes the match
            // case-insensitive. indexOf returns -1 when the term is absent.
            val startIndex = suggestion.toLowerCase().indexOf(searchTerm.toLowerCase())
            val boldEndIndex = startIndex + searchTerm.length
            val ss = SpannableStringBuilder(suggestion)
            // A span is added only for a real match with a non-empty term. For example, an empty
            // term gives a range of 0..-1, which is empty. "Pizza Place" with "PLA" gives 6..8, so
            // "Pla" is bolded.
            if (startIndex in 0..(boldEndIndex - 1)) {
                ss.setSpan(StyleSpan(Typeface.BOLD), startIndex, boldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return ss
        }
    }
}
