/*
 * Holds a heading together with a list of HomeCategory entries.
 */
package com.dormevel.discounts.model

data class HomeCategoriesResponse(
    val title: String,
    val categories: List<HomeCategory>
)
