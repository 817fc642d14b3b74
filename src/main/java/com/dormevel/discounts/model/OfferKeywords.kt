/*
 * Holds exactly four required keyword strings, key1 through key4.
 */
package com.dormevel.discounts.model

data class OfferKeywords (
    val key1: String,
    val key2: String,
    val key3: String,
    val key4: String
)
