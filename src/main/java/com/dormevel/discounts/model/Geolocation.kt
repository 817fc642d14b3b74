/*
 * Pairs a geometry type label with its list of coordinate numbers.
 */
package com.dormevel.discounts.model

data class Geolocation(
        val type: String,
        val coordinates: List<Double>
)
