/*
 * Exercises SharedStorage under Robolectric, with AppRule giving each test a fresh app state: the
 * location-changed flag after each save, the text form of the current location, the order of
 * recent locations, and saving and clearing the member.
 */
package com.dormevel.discounts

import com.dormevel.discounts.model.AARPData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedStorageTest {

    /**
     * A getter rather than a stored value: a stored one would be fetched when JUnit builds the
     * test object, before AppRule's reset replaces the singleton, so it could hold the previous
     * test's instance.
     */
    private val storage get() = TestApp.storage()

    @get:Rule
    val appRule = AppRule()

    @Test
    fun theLocationChangedFlagFollowsPostalCodeCityAndCoordinates() {
        val changes = listOf(
                { storage.saveCurrentLocationPostal("12345") },
                { storage.saveCurrentLocationPostal("12345") },
                { storage.saveCurrentLocationPostal("54321") },
                { storage.saveCurrentLocationCity("Austin") },
                { storage.saveCurrentLocationCity("Austin") },
                { storage.saveCurrentLocation("Austin", "TX", "78701", 30.26, -97.74) },
                { storage.saveCurrentLocation("Austin", "TX", "78701", 30.26, -97.74) },
                { storage.saveCurrentLocation("Austin", "TX", "78701", 30.26, -97.75) })
        // Each save runs, then the flag is read. Repeating the same postal code, city or full
        // location gives false. A new value gives true, as does the first city after a postal
        // code. A longitude change from -97.74 to -97.75 alone is enough.
        assertEquals(listOf(true, false, true, true, false, true, false, true),
                changes.map { it(); storage.isCurrentLocationChanged })
    }

    @Test
    fun theCurrentLocationReadsAsCityAndStateElseTheZipCode() {
        storage.saveCurrentLocation("Austin", "TX", "78701", 30.26, -97.74)
        assertEquals("Austin, TX", storage.currentLocationAsString)
        storage.saveCurrentLocationCity("Dallas")
        assertEquals("Dallas", storage.currentLocationAsString)
        storage.saveCurrentLocationPostal("12345")
        assertEquals("12345", storage.currentLocationAsString)
    }

    @Test
    fun recentLocationsKeepTheOrderOfEntry() {
        assertTrue(storage.recentLocations.isEmpty())
        listOf("Austin", "12345", "Austin").forEach { storage.saveToRecentLocations(it) }
        assertEquals(listOf("Austin", "12345", "Austin"), storage.recentLocations)
    }

    @Test
    fun theMemberIsSavedAndCleared() {
        val member = AARPData("Ann", "Lee", "4711", "12/2027", "01/2020")
        storage.saveAARPMember(member)
        assertEquals(member, storage.aaarpMember)
        storage.clearAAARPMember()
        assertNull(storage.aaarpMember)
    }
}
