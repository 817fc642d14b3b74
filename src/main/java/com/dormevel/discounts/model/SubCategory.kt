/*
 * Holds a sub-category name and its id, with the id typed as String.
 */
package com.dormevel.discounts.model

data class SubCategory(
    val sub_category_name: String,
    val sub_category_id: String
)
