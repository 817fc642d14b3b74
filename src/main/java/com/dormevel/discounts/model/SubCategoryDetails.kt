/*
 * Holds one sub-category record as plain string fields: its id, English and Spanish names, page
 * path, and who created and last updated it and when.
 */
package com.dormevel.discounts.model

data class SubCategoryDetails(
        val sub_category_id: String,
        val sub_category_name: String,
        val sub_category_spanish_name: String,
        val sub_category_page_path: String,
        val created_by: String,
        val updated_by: String,
        val created_date: String,
        val updated_date: String
)
