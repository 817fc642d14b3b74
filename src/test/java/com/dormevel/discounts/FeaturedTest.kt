/*
 * Checks the home screen of MainActivity under Robolectric. A member is saved and the app is
 * launched at "Austin"; the home screen should then show five featured offers, six categories and
 * a greeting that starts with the member's first name. Taps on an offer, a category or the
 * browse-all button should open the matching screen. setUp saves the member before launching, then
 * waits for the category list to fill, which every test relies on before it reads rows. Outgoing
 * calls are checked against the request paths recorded by TestApp.server.
 */
package com.dormevel.discounts

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dormevel.discounts.model.AARPData
import com.dormevel.discounts.model.Category
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.TestApp.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeaturedTest {

    private lateinit var activity: MainActivity
    /**
     * These are getters rather than stored values, so each read looks the list up again on the
     * current activity's view tree.
     */
    private val offers get() = activity.findViewById<RecyclerView>(R.id.featuredList)
    private val categories get() = activity.findViewById<RecyclerView>(R.id.categoriesList)

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        TestApp.storage().saveAARPMember(AARPData("Ann", "Lee", "4711", "12/2027", "01/2020"))
        activity = TestApp.launch("Austin")
        // Waiting for all six categories gives the asynchronous loads time to land, so the tests
        // read filled lists rather than empty ones.
        idleUntil { categories.adapter?.itemCount == 6 }
    }

    @Test
    fun showsTheHomeOffersAndCategoriesAndGreetsTheMember() {
        assertEquals(5, offers.adapter!!.itemCount)
        assertEquals("Giorgio's Pizza Kitchen", row(offers, 1).findViewById<TextView>(R.id.merchant).text.toString())
        assertEquals(Category.RESTAURANTS.title,
                row(categories, 1).findViewById<TextView>(R.id.categoryTitleTextView).text.toString())
        assertEquals("Featured Offers", activity.findViewById<TextView>(R.id.descriptionMsg).text.toString())
        // Only the prefix is checked, so the greeting may carry any text after the first name and
        // the comma.
        assertTrue(activity.findViewById<TextView>(R.id.welcomeMsg).text.startsWith("Ann, "))
    }

    @Test
    fun tappingAnOfferOpensItsDetails() {
        row(offers, 1).performClick()
        idleUntil { currentScreen() is OfferDetailsScreen }
        idleUntil { activity.findViewById<TextView>(R.id.title)?.text.toString() == "Free garlic knots with any large pizza" }
        // A prefix match lets further query parameters follow id=1002.
        assertTrue(TestApp.server.requests.any { it.startsWith("/api/discount.php?zip=Austin&id=1002") })
    }

    @Test
    fun tappingACategoryOpensBrowseOnIt() {
        row(categories, 1).performClick()
        idleUntil { currentScreen() is BrowseScreen }
        assertEquals(Category.RESTAURANTS, TestApp.storage().selectedCategory)
        // The selected RESTAURANTS category goes out as "Dining & Entertainment", URL-encoded with
        // %20 and %26. This is polled rather than asserted because the request is only sent once
        // Browse is showing.
        idleUntil { TestApp.server.requests.any { it.contains("cat=Dining%20%26%20Entertainment") } }
    }

    @Test
    fun browseAllOpensBrowse() {
        activity.findViewById<TextView>(R.id.browseAllBtn).performClick()
        idleUntil { currentScreen() is BrowseScreen }
    }
}
