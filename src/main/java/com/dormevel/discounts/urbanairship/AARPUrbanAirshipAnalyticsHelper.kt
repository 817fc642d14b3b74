/*
 * Sends named custom analytics events through the Airship SDK from one shared helper instance.
 * Each public method builds a CustomEvent under one of the fixed event names, attaches zero to
 * three string properties from its arguments or from the fixed values, and calls track() on it.
 * Offer events first turn the enum action type into a string through the private when-mapping.
 * trackScreen and trackFilter also call UAirship.shared() directly, so the SDK must be ready
 * before they run.
 */
package com.dormevel.discounts.urbanairship

import com.dormevel.discounts.model.Category
import com.urbanairship.UAirship
import com.urbanairship.analytics.CustomEvent

class AARPUrbanAirshipAnalyticsHelper private constructor() {
    companion object {
        /**
         * The lazy delegate reads Holder.INSTANCE on first access, and Holder's initializer
         * creates the helper at that point, so every caller gets the same object.
         */
        val instance: AARPUrbanAirshipAnalyticsHelper by lazy {
            Holder.INSTANCE
        }
    }

    // Holds the single shared helper instance
    private object Holder {
        val INSTANCE = AARPUrbanAirshipAnalyticsHelper()
    }

    /**
     * Event names passed to CustomEvent.Builder; the renew, login and support-call names are sent
     * with no properties at all.
     */
    val UA_EVENT_SCREEN_VIEW = "screen_view"
    val UA_EVENT_OFFER_EVENTS = "offer_event"
    val UA_EVENT_FILTER_EVENTS = "filter_event"
    val UA_EVENT_LOCATION_EVENTS = "location_event"
    val UA_EVENT_POPULAR_CATEGORY_EVENT = "category_event"
    val UA_EVENT_SEARCH_EVENTS = "search_event"
    val UA_EVENT_REDEEM_EVENTS = "redeem_event"
    val RENEW_MEMBERSHIP_EVENT = "renew_aarp_membership_by_phone"
    val UA_EVENT_LOGIN = "user_login"
    val USER_SUPPORT_CALL_EVENT = "support_call"

    /**
     * Property keys; UA_PROP_EXIT_REFERRAL_TYPE carries the offer interaction string produced by
     * interactionTypeForActionType.
     */
    val UA_PROP_SCREEN_NAME = "screen_name"
    val UA_PROP_EXIT_REFERRAL_TYPE = "offer_interaction_type"
    val UA_PROP_CATEGORY_REFERRAL_TYPE = "category_type"
    val UA_PROP_MERCHANT = "merchant"
    val UA_PROP_OFFER = "offer"
    val UA_PROP_FILTER_TYPE = "filter_type"
    val UA_PROP_LOCATION_VALUE = "location_value"
    val UA_PROP_REDEEM = "redeem"
    val UA_PROP_REDEEM_IN_SHOP = "redeem_in_shop"
    val UA_PROP_SEARCH_VALUE = "search_value"

    /**
     * Values written under the offer interaction key, for example Web gives "web" and Directions
     * gives "directions".
     */
    val UA_VAL_DIRECTIONS = "directions"
    val UA_VAL_PHONE = "phone"
    val UA_VAL_WEB = "web"

    val UA_VAL_VIEW = "view_details"
    val UA_VAL_VIEW_FEATURED = "view_details_feature_screen"
    val UA_VAL_CURRENT_LOC = "use_current_location"
    val UA_VAL_DISPLAY_CARD = "display_my_card"
    val UA_VAL_REDEEM = "redeem"
    val UA_VAL_UNKNOWN = "unknown"

    /**
     * Action types a caller passes to sendOfferEventForInteractionType; each constant maps to
     * exactly one string value.
     */
    enum class InteractionTypeForActionType {
        Phone,
        Web,
        Directions,
        View,
        ViewFeatured,
        DisplayCard,
        Redeem
    }

    /**
     * The screen is reported twice, once through the SDK's own screen tracking and once as a
     * screen_view custom event carrying the name as a property.
     */
    fun trackScreen(screenName: String) {
        UAirship.shared().analytics.trackScreen(screenName)

        val event = CustomEvent.Builder(UA_EVENT_SCREEN_VIEW)
            .addProperty(UA_PROP_SCREEN_NAME, screenName)
            .build()

        event.track()
    }

    /**
     * Example: (Phone, merchantName, offerName) yields an offer_event with offer_interaction_type
     * "phone" plus the merchant and offer strings as given.
     */
    fun sendOfferEventForInteractionType(actionType: InteractionTypeForActionType, merchant: String, offer: String) {
        val interactionType = interactionTypeForActionType(actionType)

        val event = CustomEvent.Builder(UA_EVENT_OFFER_EVENTS)
            .addProperty(UA_PROP_EXIT_REFERRAL_TYPE, interactionType)
            .addProperty(UA_PROP_MERCHANT, merchant)
            .addProperty(UA_PROP_OFFER, offer)
            .build()

        event.track()
    }

    /**
     * Only the category's title is sent, under the category_type key.
     */
    fun sendCategoryEventForPopularCategoriesType(category: Category) {
        val event = CustomEvent.Builder(UA_EVENT_POPULAR_CATEGORY_EVENT)
            .addProperty(UA_PROP_CATEGORY_REFERRAL_TYPE, category.title)
            .build()

        event.track()
    }

    fun trackFilter(filterName: String) {
        val event = CustomEvent.Builder(UA_EVENT_FILTER_EVENTS)
            .addProperty(UA_PROP_FILTER_TYPE, filterName)
            .build()
        event.track()

        // Besides the event, the filter name is added to the set returned by the push manager's
        // tags; adding a name already present leaves the set as it was.
        val pushManager = UAirship.shared().pushManager
        val tags = pushManager.tags

        tags.add(filterName)

        UAirship.shared().pushManager.updateRegistration()
    }

    /**
     * Shares location_event and location_value with sendUpdateLocationEvent but always sends the
     * fixed use_current_location value.
     */
    fun sendCurrentLocationEvent() {
        val event = CustomEvent.Builder(UA_EVENT_LOCATION_EVENTS)
            .addProperty(UA_PROP_LOCATION_VALUE, UA_VAL_CURRENT_LOC)
            .build()
        event.track()
    }

    /**
     * The caller's text goes out unchanged, so it is told apart from the current-location case
     * only by its value.
     */
    fun sendUpdateLocationEvent(locationValue: String) {
        val event = CustomEvent.Builder(UA_EVENT_LOCATION_EVENTS)
            .addProperty(UA_PROP_LOCATION_VALUE, locationValue)
            .build()
        event.track()
    }

    /**
     * The search text is sent exactly as given, an empty string included.
     */
    fun sendSearchEvent(searchText: String) {
        val event = CustomEvent.Builder(UA_EVENT_SEARCH_EVENTS)
            .addProperty(UA_PROP_SEARCH_VALUE, searchText)
            .build()
        event.track()
    }

    fun sendRenewAARPCardEvent() {
        val event = CustomEvent.Builder(RENEW_MEMBERSHIP_EVENT).build()
        event.track()
    }

    private fun interactionTypeForActionType(type: InteractionTypeForActionType): String {
        // The when covers every enum constant, so adding a constant without a branch stops
        // compilation; ViewFeatured maps to view_details_feature_screen.
        return when (type) {
            InteractionTypeForActionType.Phone -> UA_VAL_PHONE
            InteractionTypeForActionType.Web -> UA_VAL_WEB
            InteractionTypeForActionType.Directions -> UA_VAL_DIRECTIONS
            InteractionTypeForActionType.View -> UA_VAL_VIEW
            InteractionTypeForActionType.DisplayCard -> UA_VAL_DISPLAY_CARD
            InteractionTypeForActionType.ViewFeatured -> UA_VAL_VIEW_FEATURED
            InteractionTypeForActionType.Redeem -> UA_VAL_REDEEM
        }
    }

    fun sendLoginEvent() {
        val event = CustomEvent.Builder(UA_EVENT_LOGIN).build()
        event.track()
    }

    fun sendSupportCallEvent(){
        val event = CustomEvent.Builder(USER_SUPPORT_CALL_EVENT).build()
        event.track()
    }
}
