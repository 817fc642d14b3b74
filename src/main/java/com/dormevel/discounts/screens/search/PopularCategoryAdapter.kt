/*
 * Lists categories as selectable rows, highlights one row at a time and reports clicks to the
 * supplied callback. Binding and the holder's click handler share selectedPosition. Binding sets
 * each row's selected state from it, and the click handler moves it.
 */
package com.dormevel.discounts.screens.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dormevel.discounts.R
import com.dormevel.discounts.model.Category

class PopularCategoryAdapter(private val categoryList:List<Category>, private val clickListener: (Category) -> Unit) : RecyclerView.Adapter<PopularCategoryAdapter.ViewHolder>() {
    /**
     * Starts at 0, so the first row shows as selected before any click.
     */
    var selectedPosition = 0
   override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(categoryList[position], clickListener)
       holder.itemView.isSelected = selectedPosition == position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.popular_category_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = categoryList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(category: Category, clickListener: (Category) -> Unit) = with(itemView) {
            findViewById<TextView>(R.id.popularCategoryTitleTextView).text = category.title
            itemView.setOnClickListener { onClick(adapterPosition, category, clickListener) }
        }

        private fun onClick(
            adapterPosition: Int,
            category: Category,
            clickListener: (Category) -> Unit
        ) {

            // Ignores clicks on a holder whose row is being removed or not yet laid out, where the
            // position is NO_POSITION.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return
            }

            // Both the old and the new row are rebound, so onBindViewHolder clears the previous
            // highlight and sets the new one.
            notifyItemChanged(selectedPosition)
            selectedPosition = adapterPosition
            notifyItemChanged(selectedPosition)

            clickListener(category)
        }
    }

}
