/*
 * Wraps a single offer type name as an immutable value.
 */
package com.dormevel.discounts.model

data class OfferType(
        val offer_type_name: String
)
