/*
 * Pairs lat and lon values, both kept as strings rather than numbers.
 */
package com.dormevel.discounts.model

data class LocationOMT(
    val lat: String,
    val lon: String
)
