/*
 * Shows a fixed list of categories and tracks one selected position. Each bind marks its row as
 * selected or not. A tap redraws the previously and newly selected rows and then calls
 * clickListener. setSelectedCategory selects a category from code.
 */
package com.dormevel.discounts.screens.browse

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dormevel.discounts.R
import com.dormevel.discounts.model.Category
import kotlinx.android.synthetic.main.category_item_layout.view.*

class CategoryAdapter(
    private val categoryList: List<Category>,
    private val clickListener: (Category) -> Unit
) :
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    // NO_POSITION means no row is selected, so every row binds as unselected.
    var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.category_item_layout, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = categoryList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(categoryList[position], clickListener)
        holder.itemView.isSelected = selectedPosition == position
    }

    fun setSelectedCategory(selectedCategory: Category) {
        // indexOf matches by equals, and a category that is not in the list gives -1, the same
        // value as NO_POSITION.
        selectedPosition = categoryList.indexOf(selectedCategory)
        notifyItemChanged(selectedPosition)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(category: Category, clickListener: (Category) -> Unit) {
            itemView.findViewById<TextView>(R.id.categoryTitleTextView).text = category.title
            itemView.categoryImageView.setBackgroundResource(category.imageResId)
            // adapterPosition is read when the tap happens, not at bind time, so it reflects moves
            // made since binding.
            itemView.setOnClickListener { onClick(adapterPosition, category, clickListener) }
        }

        private fun onClick(adapterPosition: Int, category: Category, clickListener: (Category) -> Unit) {
            // A holder whose position is pending or being removed reports NO_POSITION. Such taps
            // are dropped, leaving the selection and callback untouched.
            if (this.adapterPosition == RecyclerView.NO_POSITION) return
            // Updating old as well as new positions
            notifyItemChanged(selectedPosition)
            selectedPosition = adapterPosition
            notifyItemChanged(selectedPosition)
            // The callback runs after the selection is updated, so it sees the new
            // selectedPosition.
            clickListener(category)
        }
    }
}
