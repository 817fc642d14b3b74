/*
 * A process-wide singleton that forwards screen, filter and event tracking to
 * AARPUrbanAirshipAnalyticsHelper.instance and keeps no state beyond fixed name strings. The two
 * offer-detail methods first track a screen named after the merchant and title. When both are
 * present they then send an offer interaction event. Last, they log a filter for each online,
 * nearby or limited-time trait the offer has.
 */
package com.dormevel.discounts.urbanairship

import com.dormevel.discounts.model.Discount
import com.dormevel.discounts.utils.Utils

class AARPAnalyticsWrapper {

    companion object {
        /**
         * Holder.INSTANCE is built on first access, and Kotlin's default lazy initialisation is
         * synchronized. The JvmName lets Java callers reach it as sharedInstance().
         */
        val instance: AARPAnalyticsWrapper by lazy { Holder.INSTANCE }
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    private object Holder {
        val INSTANCE = AARPAnalyticsWrapper()
    }

     val kScreenApps: String = "Apps"
     val kScreenCard: String = "Card"
     val kScreenCategoriesSelector: String = "Categories Selector"
     val kScreenHelp: String = "Help"
     val kScreenListView: String = "List View"
     val kScreenMapView: String = "Map View"
     val kScreenMembership: String = "Membership"
     val kScreenMessages: String = "Messages"
     val kScreenMenu: String = "Menu"
     val kScreenOfferDetails: String = "Offer Details: %@ - %@"
     val kScreenPrivacyPolicy: String = "Privacy Policy"
     val kScreenVisitPartner: String = "Visit Partner"
     val kScreenSelectLocation: String = "Select Location"
     val kScreenSettings: String = "Settings"
     val kScreenSortSelector: String = "Sort Selector"
     val kScreenSplitView: String = "Split View"
     val kScreenTerms: String = "Terms and Conditions"
     val kScreenViewSelector: String = "View Selector"

     val kFilterNearby: String = "Nearby"
     val kFilterOnline: String = "Online"
     val kFilterLimitedTime: String = "Limited_Time"
     val kFilterMapAndList: String = "Map_and_List"
     val kFilterMap: String = "Map"
     val kFilterList: String = "List"


    fun trackOfferDetailScreenViewForMerchant(discount: Discount) {
        // A null merchant or title is formatted as the text "null". For example, merchant "Cafe"
        // with no title gives "Offer Details: Cafe - null", and that screen is still tracked.
        val discountMerchantAndTitle = String.format("Offer Details: %s - %s", discount.merchant, discount.title)
        trackScreen(discountMerchantAndTitle)

        // The event is skipped unless both values exist, because the forwarding method takes
        // non-null Strings.
        if (discount.merchant != null && discount.title != null) {
            sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.View, discount.merchant, discount.title)
        }
        trackOfferLTOOnlineNearby(discount)
    }

    fun trackOfferDetailsFeaturedScreen(discount: Discount) {
        val discountMerchantAndTitle = String.format("Offer Details: %s - %s", discount.merchant, discount.title)
        trackScreen(discountMerchantAndTitle)

        if (discount.merchant != null && discount.title != null) {
            // Matches the method above except for the ViewFeatured type, which keeps featured
            // views apart from ordinary ones.
            sendExitReferralEventForActionType(AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType.ViewFeatured, discount.merchant, discount.title)
        }
        trackOfferLTOOnlineNearby(discount)
    }

    /**
     * Each check stands alone, so an offer logs from zero to three filters. An online URL plus an
     * end date logs Online, then Limited_Time.
     */
    private fun trackOfferLTOOnlineNearby(offer:Discount) {
        if (!Utils.isNullOrEmpty(offer.redeem_online_url)) {
            trackFilter(instance.kFilterOnline)
        }
        if (!Utils.isNullOrEmpty(offer.redeem_store_locations_url)) {
            trackFilter(instance.kFilterNearby)
        }
        if (!Utils.isNullOrEmpty(offer.end_date)) {
            trackFilter(instance.kFilterLimitedTime)
        }
    }

     fun trackScreen(screenName: String) {
        AARPUrbanAirshipAnalyticsHelper.instance.trackScreen(screenName)
    }

     /**
      * The callers above pass the merchant as eventLabel and the title as offer.
      */
     fun sendExitReferralEventForActionType(actionType: AARPUrbanAirshipAnalyticsHelper.InteractionTypeForActionType, eventLabel: String, offer: String) {
        AARPUrbanAirshipAnalyticsHelper.instance.sendOfferEventForInteractionType(actionType, eventLabel, offer)
    }

     fun trackFilter(filterName: String) {
         AARPUrbanAirshipAnalyticsHelper.instance.trackFilter(filterName)
     }

     fun sendCurrentLocationEvent() {
         AARPUrbanAirshipAnalyticsHelper.instance.sendCurrentLocationEvent()
     }

     fun sendUpdateLocationEvent(locationValue: String) {
         AARPUrbanAirshipAnalyticsHelper.instance.sendUpdateLocationEvent(locationValue)
     }

     fun sendSearchEvent(searchText: String) {
         AARPUrbanAirshipAnalyticsHelper.instance.sendSearchEvent(searchText)
     }

     /**
      * Forwards to the helper's renew-card event.
      */
     fun sendRenewAARPMembershipByPhoneEvent() {
         AARPUrbanAirshipAnalyticsHelper.instance.sendRenewAARPCardEvent()
     }

     fun sendLoginEvent() {
         AARPUrbanAirshipAnalyticsHelper.instance.sendLoginEvent()
     }

     fun sendSupportCallEvent() {
         AARPUrbanAirshipAnalyticsHelper.instance.sendSupportCallEvent()
     }
}
