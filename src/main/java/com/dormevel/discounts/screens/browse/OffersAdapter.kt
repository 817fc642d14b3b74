/*
 * Shows a browse list of offers in a RecyclerView: each row gets the offer's title, merchant, an
 * image loaded by Glide, an optional distance badge and an optional end-date label. setItems or
 * clear replace the adapter's own list and trigger a full redraw. onCreateViewHolder stores the
 * parent's Context, and onBindViewHolder passes it to ViewHolder.bind, so binding relies on a
 * holder having been created first. Tapping a row hands its offer to the click callback given to
 * the constructor.
 */
package com.dormevel.discounts.screens.browse

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dormevel.discounts.R
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.utils.Utils
import com.dormevel.discounts.views.OfferAvalabilityView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Date

class OffersAdapter(private val clickListener: (PointOMT) -> Unit) : RecyclerView.Adapter<OffersAdapter.ViewHolder>() {

    private var offersList: MutableList<PointOMT> = mutableListOf()
    /**
     * Set in onCreateViewHolder and only read after that, so it stays null until the first row
     * view is created.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.offer_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView creates a holder before binding it, so context is set by the time bind
        // dereferences it with !!.
        holder.bind(context, offersList[position], clickListener)
    }

    override fun getItemCount() = offersList.size

    fun clear() {
        offersList.clear()
        notifyDataSetChanged()
    }

    fun setItems(items: List<PointOMT>) {
        // Items are copied into the adapter's own list, so later changes to the caller's list do
        // not show until setItems is called again.
        offersList.clear()
        offersList.addAll(items)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(context: Context?, offer: PointOMT, clickListener: (PointOMT) -> Unit) {
            itemView.findViewById<TextView>(R.id.title).text = Html.fromHtml(offer.title)
            Glide.with(context!!)
                    .load("https://images.example/offer_images/${offer.image_name}")
                    .apply(RequestOptions()
                            .placeholder(R.drawable.aarp_placeholder)
                            .centerCrop()
                            .dontAnimate()
                            .dontTransform())
                    .into(itemView.findViewById<ImageView>(R.id.offer_thumbnail)!!)


            setupOnlineOrDistanceBadge(offer)

            itemView.findViewById<TextView>(R.id.merchant).text = Html.fromHtml(offer.merchant)

            // Rows are reused, so the container is explicitly hidden in the else branch; otherwise
            // a previous offer's end date would remain visible.
            if (!Utils.isNullOrEmpty(offer.end_date)) {
                itemView.findViewById<View>(R.id.ltoContainer).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.validLabel).text = parseEndDate(context, offer.end_date.toString())
            } else {
                itemView.findViewById<View>(R.id.ltoContainer).visibility = View.GONE
            }

            itemView.setOnClickListener { clickListener(offer) }
        }

        private fun parseEndDate(context: Context,offerEndDate: String): String {
            val originalFormat = SimpleDateFormat("yyyy-MM-dd")
            // The input must be year-month-day, or parse throws; the output reorders the same date
            // to month-day-year inside the offer_valid text.
            val dateParsed: Date = originalFormat.parse(offerEndDate)

            val validText = context.resources.getString(R.string.offer_valid)
            val formatToUse = SimpleDateFormat("MM-dd-yyyy")

            return String.format(validText, formatToUse.format(dateParsed))
        }

        // Shows the distance when the offer has further offers or a non-zero distance.
        private fun setupOnlineOrDistanceBadge(offer: PointOMT) {
            val badgeView = itemView.findViewById<OfferAvalabilityView>(R.id.offerAvalabilityView)
            // Clearing first removes a badge left over from the offer this recycled row showed
            // before.
            badgeView.clear()
            if (offer.more_offers != null && offer.more_offers!!.isNotEmpty()) {
                badgeView.setDistanceState(offer.distance.toString())
                return
            }

            // An exact 0.0 distance with no further offers leaves the badge cleared.
            if (offer.distance == 0.0) {
                return
            }

            badgeView.setDistanceState(offer.distance.toString())
        }
    }
}
