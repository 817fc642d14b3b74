/*
 * Drives the welcome screen through MainActivity under Robolectric, and each test is launched with
 * nothing stored. It covers typed zip codes and cities, rejected input, and the current-location
 * button with the permission granted, granted on request or denied, and with or without an address
 * for the fix. Results are read from storage, from the navigator's current screen and from the
 * latest dialog.
 */
package com.dormevel.discounts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.screens.welcome.WelcomeScreen
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.TestApp.storage
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class WelcomeTest {

    private lateinit var activity: MainActivity
    private val field get() = activity.findViewById<EditText>(R.id.locationEditText)
    private val spinner get() = activity.findViewById<View>(R.id.progressBarLoadingSpinner)

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        activity = TestApp.launch()
    }

    /**
     * Clears the DISCOUNT_SHARED_PREFS file, resets the singletons and launches again. Each pass
     * of a loop then starts with nothing stored, and recent locations hold only that pass's input.
     */
    private fun freshWelcome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DISCOUNT_SHARED_PREFS", Context.MODE_PRIVATE).edit().clear().commit()
        TestApp.reset()
        activity = TestApp.launch()
    }

    /**
     * Null when no dialog was shown or the latest one has been dismissed, so a message left over
     * from an earlier dialog is never read.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun sendDeviceFix() {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 30.2672; longitude = -97.7431; time = System.currentTimeMillis()
        })
    }

    @Test
    fun aTypedZipOrCityIsSavedAndLeadsToFeatured() {
        // The zip code and the zip+4 are sent with the continue button, and the city with the
        // keyboard's GO action.
        for ((input, byKeyboard) in listOf("12345" to false, "12345-6789" to false, "Austin" to true)) {
            freshWelcome()
            field.setText(input)
            if (byKeyboard) field.onEditorAction(EditorInfo.IME_ACTION_GO)
            else activity.findViewById<View>(R.id.continueButton).performClick()
            TestApp.idle()
            assertTrue(input, currentScreen() is FeaturedScreen)
            assertEquals(input, storage().currentLocationAsString)
            // zipCode is set only for input that starts with a digit, and it holds a zip+4 whole;
            // a city leaves it empty.
            assertEquals(if (input[0].isDigit()) input else "", storage().zipCode)
            assertEquals(listOf(input), storage().recentLocations)
        }
    }

    @Test
    fun badInputClearsTheFieldAndShowsTheLocationError() {
        // Each rejected input is cleared from the field and answered with the location error
        // dialog. The dialog is dismissed, so the next pass can only succeed on a dialog of its
        // own.
        for (input in listOf("ab", "12a", "1234")) {
            field.setText(input)
            activity.findViewById<View>(R.id.continueButton).performClick()
            TestApp.idle()
            assertEquals("", field.text.toString())
            assertEquals(input, activity.getString(R.string.location_error_msg), dialogMessage())
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertTrue(currentScreen() is WelcomeScreen)
        assertFalse(storage().isCurrentLocationExists)
    }

    @Test
    @Config(shadows = [GeocoderAtAustin::class])
    fun currentLocationIsGeocodedSavedAndLeadsToFeatured() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<View>(R.id.useCurrentLocation).performClick()
        sendDeviceFix()
        // The screen changes only after the fix has been geocoded and saved, which takes more than
        // one idle pass, so the looper runs until Featured shows.
        idleUntil { currentScreen() is FeaturedScreen }
        assertEquals("Austin, TX", storage().currentLocationAsString)
        assertEquals("30.2672" to "-97.7431", storage().latitude to storage().longtitude)
    }

    @Test
    @Config(shadows = [GeocoderAtAustin::class])
    fun currentLocationStillLeadsToFeaturedWhenTheScreenIsShownAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Recreating the activity shows the welcome screen again in a new activity, and the button
        // must still lead to Featured from there.
        activity = TestApp.controller.recreate().get()
        TestApp.idle()
        activity.findViewById<View>(R.id.useCurrentLocation).performClick()
        sendDeviceFix()
        idleUntil { currentScreen() is FeaturedScreen }
    }

    @Test
    fun deniedPermissionHidesTheSpinner() {
        activity.findViewById<View>(R.id.useCurrentLocation).performClick()
        assertEquals(View.VISIBLE, spinner.visibility)
        // Without a granted permission, the click asks for ACCESS_FINE_LOCATION. Robolectric
        // records the request, and the test answers it by calling onRequestPermissionsResult
        // itself.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestApp.idle()
        assertEquals(View.GONE, spinner.visibility)
        assertTrue(currentScreen() is WelcomeScreen)
    }

    @Test
    fun aFixWithoutAddressShowsUnableToDetectLocation() {
        activity.findViewById<View>(R.id.useCurrentLocation).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Here the permission is granted after the request and then reported as granted, so the
        // screen goes on to wait for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        sendDeviceFix()
        // Without the GeocoderAtAustin shadow the fix yields no address, so the wait is for the
        // unable-to-detect dialog rather than for a screen change.
        idleUntil { dialogMessage() == activity.getString(R.string.unable_detect_location_msg) }
        assertEquals(View.GONE, spinner.visibility)
        assertTrue(currentScreen() is WelcomeScreen)
        assertFalse(storage().isCurrentLocationExists)
    }

    /**
     * Answers every reverse lookup with one US address in Austin, TX 78701, whatever the
     * coordinates or maxResults, and the storage then reads it as "Austin, TX".
     */
    @Implements(Geocoder::class)
    class GeocoderAtAustin {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
                listOf(Address(Locale.US).apply { locality = "Austin"; adminArea = "TX"; postalCode = "78701" })
    }
}
