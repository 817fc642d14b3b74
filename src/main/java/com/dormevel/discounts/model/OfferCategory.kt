/*
 * Names a category by id and name and nests its SubCategory list.
 */
package com.dormevel.discounts.model

data class OfferCategory (
    val category_name: String,
    val sub_category: List<SubCategory>,
    val category_id: String
)
