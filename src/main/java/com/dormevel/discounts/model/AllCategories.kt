/*
 * Response wrapper holding a status code and the list of categories.
 */
package com.dormevel.discounts.model

data class  AllCategories(val response_code: Int,
                          val response_data: List<CategoriesResponseData>)
