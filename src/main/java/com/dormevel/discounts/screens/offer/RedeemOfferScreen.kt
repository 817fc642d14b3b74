/*
 * Shows the ways to redeem one offer and carries out the one the user picks. The view calls
 * visitSite, displayCard or redeemByPhone. The first two move to a legals screen, and the last
 * opens the dialer. redeemByPhone reuses the context kept by createView, so the view must be
 * created first.
 */
package com.dormevel.discounts.screens.offer

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.model.LegalsType
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.screens.legals.LegalsScreen
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.Screen

class RedeemOfferScreen(private val offer: PointOMT) : Screen<RedeemOfferScreenView>() {

    private var context: Context? = null

    override fun createView(context: Context?): RedeemOfferScreenView {
        this.context = context
        return RedeemOfferScreenView(context!!)
    }

    override fun onShow(context: Context?) {
        super.onShow(context)
        (activity as? MainActivity)?.setActionBarVisibility(false)
        view.bindDetails(offer)
    }

    fun visitSite() {
        val url = offer.redeem_online_url
        // The url is non-null here only because the view wires this action just when the offer has
        // a non-empty online URL.
        navigator.goTo(LegalsScreen(LegalsType.PARTNER_VISIT, url!!))
    }

    fun displayCard() {
        navigator.goTo(LegalsScreen(LegalsType.CARD))
    }

    fun redeemByPhone() {
        AARPAnalyticsWrapper.getInstance().sendRenewAARPMembershipByPhoneEvent()
        // Falls back to a fixed number when the offer has none, so the dial intent always gets a
        // tel: URI.
        val phone = if (Utils.isNullOrEmpty(offer.redeem_phone_number)) {
            "15555550123"
        } else {
            offer.redeem_phone_number!!
        }
        val number = "tel:$phone"
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse(number)
        Utils.call(context!!, intent)
    }
}
