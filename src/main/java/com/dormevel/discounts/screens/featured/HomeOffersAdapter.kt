/*
 * Shows home offers as cards in a RecyclerView, each with the merchant and title rendered from
 * HTML and an image loaded by Glide. The adapter keeps its own list; setItems and clear replace it
 * and redraw every row. A tap on a card calls the lambda passed in at construction with that
 * card's offer.
 */
package com.dormevel.discounts.screens.featured

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dormevel.discounts.R
import com.dormevel.discounts.model.HomeOffer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class HomeOffersAdapter(private val clickListener: (HomeOffer) -> Unit)
    : RecyclerView.Adapter<HomeOffersAdapter.ViewHolder>() {

    private var context: Context? = null
    private val offersList = mutableListOf<HomeOffer>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Stored for Glide in bind. RecyclerView binds only holders it has created, so context is
        // set before bind runs.
        context = parent.context
        val v = LayoutInflater.from(parent.context).inflate(R.layout.home_offer_item_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(context, offersList[position], clickListener)
    }

    override fun getItemCount() = offersList.size

    fun clear() {
        offersList.clear()
        notifyDataSetChanged()
    }

    fun setItems(items: List<HomeOffer>) {
        // Clearing and then adding copies the elements, so later changes to the caller's list do
        // not reach the adapter.
        offersList.clear()
        offersList.addAll(items)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(context : Context?, offer: HomeOffer, clickListener: (HomeOffer) -> Unit) {
            itemView.findViewById<TextView>(R.id.merchant).text = Html.fromHtml(offer.merchant)
            // The placeholder shows until the image loads, and dontAnimate swaps the image in
            // without a transition.
            Glide.with(context!!)
                    .load(offer.imageURL)
                    .apply(RequestOptions()
                        .placeholder(R.drawable.aarp_placeholder)
                        .centerCrop()
                        .dontAnimate()
                        .dontTransform())
                    .into(itemView.findViewById<ImageView>(R.id.onlyImage)!!)
            itemView.findViewById<TextView>(R.id.title).text = Html.fromHtml(offer.title)
            // The click listener is set again on every bind, so a recycled row reports its current
            // offer and not the one it showed before.
            itemView.setOnClickListener { clickListener(offer) }
        }
    }

}
