/*
 * Wraps one callout string; as a data class it compares by value.
 */
package com.dormevel.discounts.model

data class OfferCallouts (
    val callout1: String
)
