/*
 * Groups seven required strings: home and category image paths with their alt texts, plus the
 * carousel headline, description and button text.
 */
package com.dormevel.discounts.model

data class OfferCarousel(
    val home_image_path: String,
    val carousel_desc: String,
    val category_image_path: String,
    val home_alt_text: String,
    val carousel_button_text: String,
    val carousel_headline: String,
    val category_alt_text: String
)
