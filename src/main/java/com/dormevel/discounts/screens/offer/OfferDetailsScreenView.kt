/*
 * Binds one offer into the details layout: the cover image, the HTML-decoded title and merchant,
 * the more-offers block, the details block and the click handlers. Each exit action calls the
 * owning screen first and then sends an analytics exit event with the action type, merchant and
 * title.
 */
package com.dormevel.discounts.screens.offer

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.view.View
import com.dormevel.discounts.R
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.urbanairship.AARPUrbanAirshipAnalyticsHelper
import com.bumptech.glide.Glide
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.offer_details_screen.view.*

@SuppressLint("ViewConstructor")
class OfferDetailsScreenView(context: Context) : BaseScreenView<OfferDetailsScreen>(context) {

    init {
        View.inflate(context, R.layout.offer_details_screen, this)
    }

    fun bindDetails(context: Context, offer: PointOMT) {
        // The image URL is a fixed prefix joined to the offer's image name, and Glide loads it
        // into the cover view asynchronously.
        Glide.with(context).load("https://cdn.example/offer_images/" + offer.image_name).into(cover)
        title.text = Html.fromHtml(offer.title)
        merchant.text = Html.fromHtml(offer.merchant)

        val points = offer.points
        // The more-offers block is bound only when the points list is non-null and non-empty;
        // otherwise it is set to GONE and takes no space.
        if (points != null && points.isNotEmpty()) {

            // Directions receive the tapped inner point, while the analytics event still reports
            // the outer offer's merchant and title.
            moreOffers.bindDetails(offer, { addressLocation -> proceedDirection(addressLocation, offer) }, { phoneNumber -> proceedPhone(phoneNumber, offer) })

        } else {
            moreOffers.visibility = View.GONE
        }

        termsOfService.setOnClickListener { screen.loadTermsOfService() }
        privacyPolicy.setOnClickListener { screen.loadPrivacyPolicy() }

        redeemOfferBtn.setOnClickListener {
            proceedRedeem(offer)
        }

        offerDetails.bindDetails(offer)
    }

    private fun proceedRedeem(offer: PointOMT) {
        screen.redeemOffer()
        AARPAnalyticsWrapper.getInstance().sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.Redeem, offer.merchant, offer.title)
    }

    private fun proceedPhone(phoneNumber: String, offer: PointOMT) {
        screen.callForOffer(phoneNumber)
        AARPAnalyticsWrapper.getInstance().sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.Phone, offer.merchant, offer.title)
    }

    private fun proceedDirection(innerOffer: PointOMT, offer: PointOMT) {
        screen.loadLocation(innerOffer)
        AARPAnalyticsWrapper.getInstance().sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.Directions, offer.merchant, offer.title)
    }
}
