/*
 * Holds one discount offer's text, redemption channels, images, location data and favorite count,
 * and converts it into a PointOMT. toPoint copies selected fields into a PointOMT, so a discount
 * can be handled wherever that type is expected. The mutable nullable redemption fields can be
 * reassigned after construction, and toPoint reads whatever values they hold at call time.
 */
package com.dormevel.discounts.model

/**
 * Snake_case property names are used as they stand; available_online defaults to 1, the in-store
 * and phone flags default to -1, and the optional redemption texts default to empty strings.
 */
data class Discount(
        val discount_id: Int,
        val title: String,
        val category: List<String>,
        val merchant: String,
        val keywords: String,
        val description: String,
        val restrictions: String,
        val available_online: Int = 1,
        val redeem_online_url: String,
        val end_date: String,
        val image_name: String,
        val has_ipad_image: Boolean,
        val logo_name: String,
        val points: List<PointOMT>,
        val radius: Double,
        val center_lat: Double,
        val center_lon: Double,
        val favorite_count: Int,
        var available_in_store: Int? = -1,
        var available_by_phone: Int? = -1,
        var redeem_online_instructions: String? = "",
        var redeem_phone_number: String? = "",
        var redeem_phone_code: String? = "",
        var redeem_phone_instructions: String? = "",
        var redeem_store_locations_url: String? = "",
        var redeem_store_description: String? = ""
) {
    /**
     * Declared nullable, but it always returns a newly constructed PointOMT, because a constructor
     * call cannot yield null.
     */
    public fun toPoint(): PointOMT? {
        // Arguments are positional: the type tag "discount", the id as text, and the discount id
        // again as an Int fill their slots. Unused slots get null, 0.0 or 0. The end date, radius,
        // center coordinates and points are not passed on.
        return PointOMT("discount",
                         discount_id.toString(),
                         category,
                         title,
                         image_name,
                         null,
                         merchant,
                         has_ipad_image,
                         null,
                         discount_id,
                         null,
                         logo_name,
                         null,
                         null,
                         null,
                         0.0,
                         null,
                         0,
                         null,
                         null,
                         null,
                         null,
                         null,
                         description,
                         restrictions,
                         available_online,
                         redeem_online_url,
                         keywords,
                         favorite_count,
                         available_in_store,
                         available_by_phone,
                         redeem_online_instructions,
                         redeem_phone_number,
                         redeem_phone_code,
                         redeem_phone_instructions,
                         redeem_store_locations_url,
                         redeem_store_description)
    }
}
