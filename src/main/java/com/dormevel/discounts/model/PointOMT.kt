/*
 * Holds one discount point, with the detail fields defaulted so a point can exist before its
 * details are known. fillDetails later copies those details from a Discount onto the same instance
 * in place and returns it, so the call can be chained.
 */
package com.dormevel.discounts.model

/**
 * Equality, hashCode and copy cover every constructor field, including the var ones. Changing
 * distance, more_offers or a detail field after a point is put in a hash-based collection
 * therefore changes its hash.
 */
data class PointOMT(
    val _type: String,
    val _id: String,
    val category: List<String>,
    val title: String,
    val image_name: String,
    val zip_code: String?,
    val merchant: String,
    val has_ipad_image: Boolean,
    val state: String?,
    val discount_id: Int,
    val address_1: String?,
    val logo_name: String,
    val country: String?,
    val city: String?,
    val location: LocationOMT?,
    var distance: Double,
    var more_offers: List<InnerOffer>?,
    val more_offers_total: Int,
    val start_date: String?,
    val end_date: String?,
    val phone: String?,
    val phone_number: String?,
    val address_2: String?,
    var description: String? = "",
    var restrictions: String? = "",
    var available_online: Int? = 1,
    var redeem_online_url: String? = "",
    var keywords: String? = "",
    var favorite_count: Int? = -1,
    var available_in_store: Int? = -1,
    var available_by_phone: Int? = -1,
    var redeem_online_instructions: String? = "",
    var redeem_phone_number: String? = "",
    var redeem_phone_code: String? = "",
    var redeem_phone_instructions: String? = "",
    var redeem_store_locations_url: String? = "",
    var redeem_store_description: String? = "",
    var points: List<PointOMT>? = null
) {
    /**
     * Overwrites each detail field with the Discount's value as it stands, so the defaults above
     * last only until this call. Fields outside the detail block, such as title, distance and
     * more_offers, stay untouched.
     */
    fun fillDetails(discount: Discount): PointOMT {
        this.description = discount.description
        this.restrictions = discount.restrictions
        this.available_online = discount.available_online
        this.redeem_online_url = discount.redeem_online_url
        this.keywords = discount.keywords
        this.favorite_count = discount.favorite_count
        this.available_in_store = discount.available_in_store
        this.available_by_phone = discount.available_by_phone
        this.redeem_online_instructions = discount.redeem_online_instructions
        this.redeem_phone_number = discount.redeem_phone_number
        this.redeem_phone_code = discount.redeem_phone_code
        this.redeem_phone_instructions = discount.redeem_phone_instructions
        this.redeem_store_locations_url = discount.redeem_store_locations_url
        this.redeem_store_description = discount.redeem_store_description
        // Replaces the nested point list as a whole rather than merging it with any list already
        // set.
        this.points = discount.points
        return this
    }
}
