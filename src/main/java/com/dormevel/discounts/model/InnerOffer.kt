/*
 * Holds an offer's address and distance, plus details copied from a PointOMT.
 */
package com.dormevel.discounts.model

data class InnerOffer(
    var _id: String?,
    var discount_id: Int?,
    var distance: Double?,
    var address_1: String?,
    var address_2: String?,
    var city: String?,
    var zip_code: String?,
    var country: String?,
    var merchant: String = "",
    var phone: String? = "",
    var state: String? = ""
) {
    /**
     * Overwrites fields in place and returns this for chaining; a null source value is stored as
     * the text "null".
     */
    fun fillDetails(offer: PointOMT): InnerOffer {
        merchant = offer.merchant.toString()
        phone = offer.phone.toString()
        state = offer.state.toString()

        return this
    }
}
