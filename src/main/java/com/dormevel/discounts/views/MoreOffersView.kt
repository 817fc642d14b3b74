/*
 * Lists up to three locations of an offer. For each one, bindDetails inflates an InnerOfferView,
 * binds it and gives it the caller's direction and phone callbacks. The row is added to the
 * container only when its location has a merchant. A second call appends more rows and leaves the
 * earlier ones in place.
 */
package com.dormevel.discounts.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dormevel.discounts.R
import com.dormevel.discounts.model.PointOMT

class MoreOffersView : FrameLayout {
    private val LOCATION_DISPLAY_NUMBER = 3

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        LayoutInflater.from(context).inflate(R.layout.more_offers_layout, this, true)
    }

    fun bindDetails(offer: PointOMT, directionsClickListener: (location: PointOMT) -> Unit, phoneClickListener: (phoneNumber: String) -> Unit) {
        // points must be non-null or the !! throws. The limit of three is applied before the
        // merchant check, so fewer than three rows appear when some of the first three have no
        // merchant.
        offer.points!!.take(LOCATION_DISPLAY_NUMBER).forEach {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The view is inflated with no parent, so the cast succeeds only if the root of
            // inner_offer_view_layout is an InnerOfferView.
            val innerOfferView = inflater.inflate(R.layout.inner_offer_view_layout, null) as InnerOfferView
            innerOfferView.bindDetails(it)
            innerOfferView.setDirectionOnClickListener(directionsClickListener)
            innerOfferView.setPhoneClickListener(phoneClickListener)
            if (it.merchant != null) (findViewById(R.id.moreOffersContainer) as LinearLayout).addView(innerOfferView)
        }
    }
}
