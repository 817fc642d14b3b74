/*
 * One category record from a response, with names in two languages, its type, page path, nested
 * subcategories and audit fields.
 */
package com.dormevel.discounts.model

/**
 * Every property is declared non-null and read-only once the object is built.
 */
data class CategoriesResponseData(val _id: String,
                                  val category_name: String,
                                  val category_spanish_name: String,
                                  val category_type : String,
                                  val category_page_path : String,
                                  val sub_category : List<SubCategoryDetails>,

                                  val created_by: String,
                                  val updated_by: String,
                                  val created_date: String,
                                  val updated_date: String,
                                  val category_name_prev: String)
