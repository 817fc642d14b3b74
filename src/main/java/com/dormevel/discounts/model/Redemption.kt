/*
 * Groups five redemption strings; none is nullable, so each must be supplied.
 */
package com.dormevel.discounts.model

data class Redemption(
    val redeem_cde: String,
    val redeem_type: String,
    val redeem_url: String,
    val redeem_inst: String,
    val offer_button_text: String
)
