/*
 * Stores the app's current location, location-change flag, recent locations, AARP member data,
 * permission and dialog flags, and the selected browse category in one private SharedPreferences
 * file. Each save method opens an editor, writes its keys and commits with apply(). The read
 * properties query the same keys on every access instead of caching them. The three location save
 * methods rewrite the postal, city and state keys together, so only the latest kind of location
 * stays visible, and each one sets the changed flag by comparing against the stored value.
 * Instances come from the companion's getInstance(context).
 */
package com.dormevel.discounts.utils

import android.content.Context
import android.content.SharedPreferences
import com.dormevel.discounts.model.AARPData
import com.dormevel.discounts.model.Category
import com.google.gson.Gson

/**
 * This class provide access with local storage SHARED_PREFERENCES
 */
class SharedStorage private constructor(context: Context) {

    private val SHARED_PREFS_KEY = "DISCOUNT_SHARED_PREFS"
    private val CURRENT_LOCATION_POSTAL_KEY = "CURRENT_LOCATION_POSTAL"
    private val CURRENT_LOCATION_LONGTITUDE_KEY = "CURRENT_LOCATION_LON"
    private val CURRENT_LOCATION_LATITUDE_KEY = "CURRENT_LOCATION_LAN"
    private val CURRENT_LOCATION_CITY_KEY = "CURRENT_LOCATION_CITY"
    private val CURRENT_LOCATION_STATE_KEY = "CURRENT_LOCATION_STATE"
    private val CURRENT_LOCATION_CHANGED_KEY = "CURRENT_LOCATION_CHANGED"
    private val NEVER_ASK_PERMISSION_KEY = "PERMISSION_LOCATION"
    private val AARP_MEMBER_DATA_KEY = "AARP_MEMBER_DATA"
    private val RECENT_LOCATION_DATA_KEY = "RECENT_LOCATION_DATA"
    private val SHOULD_SHOW_UPDATE_LOCATION_DIALOG_KEY = "SHOULD_SHOW_UPDATE_LOCATION_DIALOG"
    private val BROWSE_SELECTED_CATEGORY = "BROWSE_SELECTED_CATEGORY"


    /**
     * Opened once per instance, and every key below lives in this single file, so the values
     * persist across launches.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)

    /**
     * Compares against the stored postal code before overwriting it: a stored "10001" and a new
     * "10001" give changed=false. City and state are cleared, so currentLocationAsString falls
     * back to the postal code.
     */
    fun saveCurrentLocationPostal(postalCode: String) {
        val editor = sharedPreferences.edit()
        val oldPostal = sharedPreferences.getString(CURRENT_LOCATION_POSTAL_KEY, "")
        editor.putBoolean(CURRENT_LOCATION_CHANGED_KEY, (postalCode != oldPostal))
        editor.putString(CURRENT_LOCATION_POSTAL_KEY, postalCode)
        editor.putString(CURRENT_LOCATION_CITY_KEY, "")
        editor.putString(CURRENT_LOCATION_STATE_KEY, "")
        editor.apply()
    }

    /**
     * Works like saveCurrentLocationPostal but for a city name. The flag compares only the city,
     * and postal and state are blanked, so the string form shows the city alone.
     */
    fun saveCurrentLocationCity(city: String) {
        val editor = sharedPreferences.edit()
        val oldCity = sharedPreferences.getString(CURRENT_LOCATION_CITY_KEY, "")
        editor.putBoolean(CURRENT_LOCATION_CHANGED_KEY, (city != oldCity))
        editor.putString(CURRENT_LOCATION_CITY_KEY, city)
        editor.putString(CURRENT_LOCATION_POSTAL_KEY, "")
        editor.putString(CURRENT_LOCATION_STATE_KEY, "")
        editor.apply()
    }

    fun saveCurrentLocation(
        city: String,
        state: String,
        postalCode: String,
        latitude: Double,
        longtitude: Double
    ) {

        // The changed flag compares coordinates by their toString forms, so 40.5 becomes "40.5". A
        // new city or state with the same coordinates leaves the flag false. Latitude and
        // longitude are written only here and are not cleared by the other two save methods.
        val editor = sharedPreferences.edit()
        val oldLongtitude = sharedPreferences.getString(CURRENT_LOCATION_LONGTITUDE_KEY, "")
        val oldLatitude = sharedPreferences.getString(CURRENT_LOCATION_LATITUDE_KEY, "")
        editor.putBoolean(
            CURRENT_LOCATION_CHANGED_KEY,
            (latitude.toString() != oldLatitude) || (longtitude.toString() != oldLongtitude)
        )
        editor.putString(CURRENT_LOCATION_POSTAL_KEY, "")
        editor.putString(CURRENT_LOCATION_CITY_KEY, city)
        editor.putString(CURRENT_LOCATION_STATE_KEY, state)
        editor.putString(CURRENT_LOCATION_LATITUDE_KEY, latitude.toString())
        editor.putString(CURRENT_LOCATION_LONGTITUDE_KEY, longtitude.toString())
        editor.apply()

    }

    /**
     * Reflects only the most recent location save, and is false if no location save has happened
     * yet.
     */
    val isCurrentLocationChanged get() =
        sharedPreferences.getBoolean(CURRENT_LOCATION_CHANGED_KEY, false)

    fun saveAARPMember(data: AARPData) {
        val editor = sharedPreferences.edit()
        val gson = Gson()
        val json = gson.toJson(data)
        editor.putString(AARP_MEMBER_DATA_KEY, json)
        editor.apply()
    }

    /**
     * Reads the stored list, appends the new entry at the end and rewrites the whole JSON array.
     * Duplicates are kept, so the list grows by one on each call.
     */
    fun saveToRecentLocations(locationAsString: String) {
        val currentLocation = recentLocations
        val recentLocations: ArrayList<String> = ArrayList()
        recentLocations.addAll(currentLocation)
        recentLocations.add(locationAsString)
        val editor = sharedPreferences.edit()
        val gson = Gson()
        val json = gson.toJson(recentLocations)
        editor.putString(RECENT_LOCATION_DATA_KEY, json)
        editor.apply()
    }

    val isZipCodeExist: Boolean get() {
        return sharedPreferences.getString(CURRENT_LOCATION_POSTAL_KEY, "").isNotEmpty()
    }

    val zipCode: String get() {
        return sharedPreferences.getString(CURRENT_LOCATION_POSTAL_KEY, "")!!
    }

    val longtitude: String get() {
        return sharedPreferences.getString(CURRENT_LOCATION_LONGTITUDE_KEY, "")!!
    }

    val latitude: String get() {
        return sharedPreferences.getString(CURRENT_LOCATION_LATITUDE_KEY, "")!!
    }

    val isCurrentLocationExists: Boolean get() {
        val city = sharedPreferences.getString(CURRENT_LOCATION_CITY_KEY, "")
        val state = sharedPreferences.getString(CURRENT_LOCATION_STATE_KEY, "")
        val postal = sharedPreferences.getString(CURRENT_LOCATION_POSTAL_KEY, "")
        return !(city.isEmpty() && state.isEmpty() && postal.isEmpty())
    }

    /**
     * Returns "city, state" when a city is stored, so "Austin" and "TX" give "Austin, TX". A state
     * without a city is not shown. With no city, the postal code is returned, and it may be empty.
     */
    val currentLocationAsString: String get() {
        val city = sharedPreferences.getString(CURRENT_LOCATION_CITY_KEY, "")
        val state = sharedPreferences.getString(CURRENT_LOCATION_STATE_KEY, "")
        val postal = sharedPreferences.getString(CURRENT_LOCATION_POSTAL_KEY, "")
        val str = StringBuffer()
        if (city.isNotEmpty()) {
            str.append(city)
            if (state.isNotEmpty()) {
                str.append(", ").append(state)
            }
        } else {
            str.append(postal)
        }

        return str.toString()
    }

    fun saveNeverAskLocationPermissionState(locationPermission: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(NEVER_ASK_PERMISSION_KEY, locationPermission)
        editor.apply()
    }

    fun getNeverAskLocationPermissionState() =
        sharedPreferences.getBoolean(NEVER_ASK_PERMISSION_KEY, false)


    /**
     * Gson returns null for an empty stored string, which is what clearAAARPMember leaves and what
     * the default gives when nothing was ever saved.
     */
    val aaarpMember: AARPData? get() {
        val json: String? = sharedPreferences.getString(AARP_MEMBER_DATA_KEY, "")
        val gson = Gson()
        return gson.fromJson<AARPData>(json, AARPData::class.java)
    }

    fun clearAAARPMember() {
        sharedPreferences.edit().putString(AARP_MEMBER_DATA_KEY, "").apply()
    }

    /**
     * Holds the JSON string array written by saveToRecentLocations. An empty value yields an empty
     * list.
     */
    val recentLocations: List<String> get() {

        val json: String? = sharedPreferences.getString(RECENT_LOCATION_DATA_KEY, "")
        val data = if (json?.isEmpty()!!) {
            emptyList()
        } else {
            val gson = Gson()
            gson.fromJson(json, Array<String>::class.java).toList()
        }
        return data
    }

    var isUpdateLocationDialogShouldBeShown: Boolean
        get() = sharedPreferences.getBoolean(SHOULD_SHOW_UPDATE_LOCATION_DIALOG_KEY, false)
        set(shouldBeShown) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(SHOULD_SHOW_UPDATE_LOCATION_DIALOG_KEY, shouldBeShown)
        editor.apply()
    }

    fun saveSelectedCategory(category: String) {
        val editor = sharedPreferences.edit()
        editor.putString(BROWSE_SELECTED_CATEGORY, category)
        editor.apply()
    }

    /**
     * Only the category title is stored, and each read resolves it back through
     * Category.getCategoryByTitle.
     */
    val selectedCategory: Category? get() =
        Category.getCategoryByTitle(sharedPreferences.getString(BROWSE_SELECTED_CATEGORY, ""))

    /**
     * getInstance(context) builds the storage on the first call only, and contexts passed on later
     * calls are ignored.
     */
    companion object :
        SingletonHolder<SharedStorage, Context>(::SharedStorage)

}
