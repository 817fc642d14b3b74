/*
 * Wraps a single category title; lists of these fill HomeCategoriesResponse.
 */
package com.dormevel.discounts.model

data class HomeCategory(
    val title: String
)
