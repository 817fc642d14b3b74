/*
 * Carries a list of PointOMT discounts plus page (a String), size and total (Ints).
 */
package com.dormevel.discounts.model

data class OnlineOffersResponse(
    val page: String,
    val size: Int,
    val total: Int,
    val discounts: List<PointOMT>
)
