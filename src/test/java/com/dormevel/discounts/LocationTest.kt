/*
 * Drives the location picker reached from Browse: its recent locations, the device location turned
 * into an address by a shadowed Geocoder, and the search bar's validation. setUp seeds two recent
 * locations and launches at "Austin". It then taps browse-all and change-location in that order,
 * waiting for each screen, so every test starts on LocationScreen with Browse beneath it. A chosen
 * location is verified through the stored zip or location string, the Browse title, and the number
 * of page-one requests the server saw for it.
 */
package com.dormevel.discounts

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.TextView
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.location.LocationScreen
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.TestApp.requests
import com.dormevel.discounts.TestApp.row
import com.dormevel.discounts.TestApp.storage
import com.urbanairship.UAirship
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private lateinit var activity: MainActivity
    /**
     * These getters look the view up on each read, so they see the screen that is current at that
     * moment.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.locationsList)
    private val locationTitle get() = activity.findViewById<TextView>(R.id.locationTitle).text.toString()

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        storage().saveToRecentLocations("Houston")
        storage().saveToRecentLocations("78205")
        activity = TestApp.launch("Austin")
        activity.findViewById<View>(R.id.browseAllBtn).performClick()
        idleUntil { currentScreen() is BrowseScreen }
        activity.findViewById<View>(R.id.changeLocation).performClick()
        idleUntil { currentScreen() is LocationScreen }
    }

    /**
     * Appending "&" to each request and to each pattern makes the match cover whole parameter
     * values, and still finds a parameter that ends the URL. For example, "...?zip=78205&p=1"
     * becomes "...p=1&", which contains "p=1&"; a request with p=10 does not match, and neither
     * does zip=782055.
     */
    private fun pageOneRequestsAt(zip: String) = requests().count { "$it&".contains("zip=$zip&") && "$it&".contains("p=1&") }

    @Test
    fun listsRecentLocationsAndPickingOneSavesItAndGoesBack() {
        // Rows appear in the order the locations were saved in setUp.
        assertEquals(listOf("Houston", "78205"), (0..1).map { row(list, it).findViewById<TextView>(R.id.locationItemTitle).text.toString() })
        row(list, 1).performClick()
        TestApp.idle()
        assertTrue(currentScreen() is BrowseScreen)
        assertEquals("78205", storage().zipCode)
        assertEquals("78205", locationTitle)
        // Once Browse reloads for the picked zip, the server must see exactly three page-one
        // requests for it.
        idleUntil { pageOneRequestsAt("78205") == 3 }
    }

    @Test
    @Config(shadows = [GeocoderAtHouston::class])
    fun useCurrentLocationGoesBackAndBrowseShowsTheDevicesLocation() {
        // The fine-location permission is granted before the tap, so the current-location flow has
        // it when the tap starts that flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<View>(R.id.useCurrentLocationContainer).performClick()
        TestApp.idle()
        assertTrue(currentScreen() is BrowseScreen)
        // The event count is taken before the fix arrives, so drop(events) below counts only the
        // events that follow the simulated location.
        val events = UAirship.shared().analytics.events.size
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is delivered through the shadow LocationManager. GeocoderAtHouston then answers
        // Houston, TX 77002 whatever the coordinates are.
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 29.7604; longitude = -95.3698; time = System.currentTimeMillis()
        })
        idleUntil { locationTitle == "Houston, TX" }
        assertEquals("Houston, TX", storage().currentLocationAsString)
        // Exactly one filter_event after the fix; two would mean Browse loaded twice for one
        // location.
        assertEquals("Browse reloads once", 1, UAirship.shared().analytics.events.drop(events).count { it.name == "filter_event" })
        // The request may carry either the encoded "Houston, TX" string or the zip, so both counts
        // are added together and must reach three.
        idleUntil { pageOneRequestsAt("Houston%2C%20TX") + pageOneRequestsAt("77002") >= 3 }
    }

    @Test
    fun theSearchBarRejectsABadLocationAndSavesAValidOne() {
        val search = activity.findViewById<SearchView>(R.id.searchView)
        // "12a" is submitted (true) and rejected. The error dialog shows, the query is cleared,
        // the screen stays on LocationScreen and the stored location stays Austin.
        search.setQuery("12a", true)
        TestApp.idle()
        assertEquals(activity.getString(R.string.location_error_msg),
                ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
        assertEquals("", search.query.toString())
        assertTrue(currentScreen() is LocationScreen)
        assertEquals("Austin", storage().currentLocationAsString)
        // The dialog is dismissed so it no longer covers the screen during the second submission.
        ShadowDialog.getLatestDialog().dismiss()

        search.setQuery("77002", true)
        TestApp.idle()
        assertTrue(currentScreen() is BrowseScreen)
        assertEquals("77002", storage().zipCode)
        // The accepted zip is appended after the two seeded entries, which keep their order.
        assertEquals(listOf("Houston", "78205", "77002"), storage().recentLocations)
        idleUntil { pageOneRequestsAt("77002") == 3 }
    }

    @Implements(Geocoder::class)
    class GeocoderAtHouston {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
                listOf(Address(Locale.US).apply { locality = "Houston"; adminArea = "TX"; postalCode = "77002" })
    }
}
