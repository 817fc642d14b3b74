/*
 * Fills the redeem layout from one offer and hides each redeem option that the offer does not
 * support. Each button click first asks the owning screen to act. It then sends an exit-referral
 * analytics event with the action type, merchant and title. bindDetails must run once the screen
 * is attached, because its click handlers call into screen; the screen calls it from onShow.
 */
package com.dormevel.discounts.screens.offer

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import com.dormevel.discounts.R
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.urbanairship.AARPUrbanAirshipAnalyticsHelper
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.redeem_offer_screen.view.*

class RedeemOfferScreenView(context: Context) : BaseScreenView<RedeemOfferScreen>(context) {

    init {
        inflate(context, R.layout.redeem_offer_screen, this)
    }

    fun bindDetails(offer: PointOMT) {

        redeemOfferTitle.text = offer.title

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // Merchant text is parsed as HTML. The overload that takes flags exists only from API
            // 24 (N), so older devices use the single-argument form.
            redeemOfferMerchant.text = Html.fromHtml(offer.merchant, Html.FROM_HTML_MODE_LEGACY)
        else
            redeemOfferMerchant.text = Html.fromHtml(offer.merchant)

        if(offer.redeem_online_url.isNullOrEmpty()){
            redeemOnlineContainer.visibility = View.GONE
        } else{
            visitSiteBtn.setOnClickListener { proceedVisitSite(offer) }
        }

        displayMyCardBtn.setOnClickListener { proceedViewCard(offer) }

        // Elvis binds tighter than ==, so the in-store option is hidden when the flag is null or
        // equals -1.
        if(offer.available_in_store == null || offer.available_in_store?:0 == -1){
            redeemAtLocationContainer.visibility = View.GONE
        }

        // Hidden for null, empty or whitespace-only numbers, which is why isBlank is checked as
        // well.
        if (Utils.isNullOrEmpty(offer.redeem_phone_number) || offer.redeem_phone_number!!.isBlank()) {
            redeemByPhoneContainer.visibility = View.GONE
        } else {
            redeemByPhoneBtn.bindData(formatPhoneNumber(offer.redeem_phone_number!!))
            redeemByPhoneBtn.setOnClickListener { proceedRedeemByPhone(offer) }
        }
    }


    private fun proceedRedeemByPhone(offer: PointOMT) {
        screen.redeemByPhone()
        AARPAnalyticsWrapper.getInstance()
            .sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.Phone,
                offer.merchant, offer.title)
    }

    private fun proceedViewCard(offer: PointOMT) {
        screen.displayCard()
        AARPAnalyticsWrapper.getInstance()
            .sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.DisplayCard,
                offer.merchant, offer.title)
    }

    private fun proceedVisitSite(offer: PointOMT) {
        screen.visitSite()
        AARPAnalyticsWrapper.getInstance()
            .sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.Web,
                offer.merchant, offer.title)
    }

    // A number with no dash is split after its third and sixth characters, so 1234567890 becomes
    // 123-456-7890. A number that already has a dash is returned unchanged.
    private fun formatPhoneNumber(phoneNum: String): String {
        return if (!phoneNum.contains("-")) {
            "${phoneNum.substring(0, 3)}-${phoneNum.substring(3, 6)}-${phoneNum.substring(6)}"
        } else {
            phoneNum
        }
    }
}
