/*
 * Fixed set of offer categories, each mapping a display title to an id string, a selector drawable
 * and a logo drawable, with lookups by title or constant name.
 */
package com.dormevel.discounts.model

import com.dormevel.discounts.R

/**
 * ids is a var, so assigning it changes the single shared constant for everyone who reads it.
 */
enum class Category(val title: String, var ids: String, val imageResId: Int, val logoResId:Int) {
    /**
     * LTO and ALL carry an empty id and a zero logo, unlike the numbered categories below.
     */
    LTO("Limited Time Offers", "", R.drawable.lto_categories_selector, 0),
    ALL("View All Offers", "", R.drawable.all_categories_selector, 0),
    FLIGHTS_VACATION_PACKAGES_RAIL("Air & Rail" ,"2", R.drawable.air_rail_category_selector, R.drawable.cat_text_icon_air_rail),
    CAR_RENTALS("Car & Truck Rentals","3", R.drawable.car_rental_category_selector, R.drawable.cat_text_icon_car_rental),
    CRUISES("Cruises & Tours","4",R.drawable.cruises_category_selector, R.drawable.cat_text_icon_cruises),
    RESTAURANTS("Restaurants & Entertainment","5",R.drawable.dining_category_selector, R.drawable.cat_text_icon_dining),
    ELECTRONICS("Electronics","6",R.drawable.electronics_category_selector, R.drawable.cat_text_icon_electronics),
    HEALTH_WELLNESS("Health & Wellness","7",R.drawable.health_wellness_category_selector, R.drawable.cat_text_icon_health),
    HOME_AUTO("Home & Auto","8", R.drawable.home_auto_category_selector, R.drawable.cat_text_icon_home_auto),
    HOTELS("Hotels & Resorts","9", R.drawable.hotels_category_selector, R.drawable.cat_text_icon_hotels),
    SHOPPING("Shopping","10", R.drawable.shopping_category_selector, R.drawable.cat_text_icon_shopping);

    companion object {
        // lookups by display title or by constant name; null when nothing matches
        fun getCategoryByTitle(name: String) = values().find { name == it.title }
        /**
         * Matches the constant name exactly, so "CRUISES" returns CRUISES but "Cruises" returns
         * null.
         */
        fun getCategoryByName(name : String) = values().find {name == it.name }
    }
}
