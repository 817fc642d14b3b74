/*
 * Holds one store location as an immutable value: provider and store identifiers, address lines,
 * phone numbers and a Geolocation.
 */
package com.dormevel.discounts.model

/**
 * Every field is required except distance, which may be null.
 */
data class OfferLocation(
        val _id: String,
        val zipcode: String,
        val country: String,
        val provider_store_id: String,
        val local_phone_num: String,
        val city: String,
        val street_address2: String,
        val store_name: String,
        val street_address1: String,
        val state: String,
        val provider_name: String,
        val corp_phone_num: String,
        val provider_ID: String,
        val geolocation: Geolocation,
        val distance: String?
)
