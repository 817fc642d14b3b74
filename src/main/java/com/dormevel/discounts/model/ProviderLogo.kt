/*
 * Pairs an image path with an is_main_image flag that is typed as a String.
 */
package com.dormevel.discounts.model

data class ProviderLogo(
    val image_path: String,
    val is_main_image: String
)
