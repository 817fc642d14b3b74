/*
 * Pairs an image path with alt text; the main-image flag is stored as a String.
 */
package com.dormevel.discounts.model

data class OfferImage(
    val image_path: String,
    val alternate_text: String,
    val is_main_image: String
)
