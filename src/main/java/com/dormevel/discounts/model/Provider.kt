/*
 * Holds one provider's details as non-nullable strings, plus a list of ProviderLogo entries.
 */
package com.dormevel.discounts.model

/**
 * As a data class, its equality, hashCode and copy cover all twelve properties, the logo list
 * included.
 */
data class Provider(
    val _id: String,
    val provider_status: String,
    val provider_mask_url: String,
    val provider_phone: String,
    val aggregator_name: String,
    val provider_location: String,
    val provider_desc: String,
    val provider_url: String,
    val provider_name: String,
    val provider_Image: String,
    val provider_logos: List<ProviderLogo>,
    val provider_alias_name: String
)
