/*
 * Groups a titled, described list of HomeOffer entries into one response.
 */
package com.dormevel.discounts.model

data class HomeOffersResponse(
    val title: String,
    val description: String,
    val offers: List<HomeOffer>
)
