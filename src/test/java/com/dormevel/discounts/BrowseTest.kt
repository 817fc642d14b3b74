/*
 * Robolectric tests drive BrowseScreen against the test server. Each one launches at Austin, with
 * Houston among the recent locations, and opens Browse from the Browse-all button. The helpers
 * pick a category in the bar, read the merchant names row by row, and wait for page-two requests.
 * Every page load is counted as three requests: one to directory.php and two to points_ec.php. The
 * tests cover dedup and sorting, category switching, the empty message, the update-location
 * dialog, offer details, paging, the stored category, and which location parameter is sent.
 */
package com.dormevel.discounts

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dormevel.discounts.model.Category
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.location.LocationScreen
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.TestApp.requests
import com.dormevel.discounts.TestApp.row
import com.dormevel.discounts.TestApp.storage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    private lateinit var activity: MainActivity
    private val offers get() = activity.findViewById<RecyclerView>(R.id.offersList)
    private val bar get() = activity.findViewById<RecyclerView>(R.id.categoriesRecyclerView)
    private val progress get() = activity.findViewById<View>(R.id.progressView)

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        // This gives the location screen a recent row to pick in the update-location test.
        storage().saveToRecentLocations("Houston")
        activity = TestApp.launch("Austin")
        activity.findViewById<View>(R.id.browseAllBtn).performClick()
        // Setup waits until Browse is current, the spinner is gone and the first page has items.
        idleUntil { currentScreen() is BrowseScreen && progress.visibility == View.GONE && offers.adapter!!.itemCount > 0 }
    }

    /**
     * The bar is scrolled to the category's position so that its row exists before it is clicked.
     */
    private fun pick(category: Category) {
        bar.scrollToPosition(category.ordinal)
        row(bar, category.ordinal).performClick()
        idleUntil { progress.visibility == View.GONE }
    }

    /**
     * Each position is scrolled to before its row is read, so off-screen rows are bound too.
     */
    private fun merchants() = (0 until offers.adapter!!.itemCount).map {
        offers.scrollToPosition(it)
        row(offers, it).findViewById<TextView>(R.id.merchant).text.toString()
    }

    /**
     * Page two of Austin is done once its three requests are in and the spinner is gone.
     */
    private fun awaitPageTwo() = idleUntil { requests("zip=Austin", "p=2").size >= 3 && progress.visibility == View.GONE }

    @Test
    fun showsTheLimitedTimeOffersAtTheLocationDedupedAndSorted() {
        assertEquals("Austin", activity.findViewById<TextView>(R.id.locationTitle).text.toString())
        // Sorting removes any dependence on the order in which the three page-one requests were
        // sent.
        assertEquals(listOf("/api/directory.php", "/api/points_ec.php", "/api/points_ec.php"),
                requests("zip=Austin", "p=1").map { it.substringBefore('?') }.sorted())
        assertEquals(listOf("ClearView Optical", "Maple & Main Outfitters", "Giorgio's Pizza Kitchen",
                "Moonlight Cinema Grill", "Sandpiper Resorts", "Silverline Rail"), merchants())
        assertTrue(row(bar, Category.LTO.ordinal).isSelected)
    }

    @Test
    fun pickingACategoryInTheBarLoadsItsOffers() {
        pick(Category.RESTAURANTS)
        // The category name is URL-encoded in the query: "Dining & Entertainment" becomes
        // Dining%20%26%20Entertainment.
        assertEquals(3, requests("cat=Dining%20%26%20Entertainment", "p=1").size)
        assertEquals(listOf("Giorgio's Pizza Kitchen", "Moonlight Cinema Grill", "Brickstone Pizza Co.",
                "Café Solana", "PizzaPronto Delivery"), merchants())
        assertTrue(row(bar, Category.RESTAURANTS.ordinal).isSelected)
        // The picked category is kept in storage, which the stored-category test relies on.
        assertEquals(Category.RESTAURANTS, storage().selectedCategory)
    }

    @Test
    fun aCategoryWithoutOffersShowsTheNoOffersMessage() {
        pick(Category.ELECTRONICS)
        assertEquals(0, offers.adapter!!.itemCount)
        assertTrue(TestApp.screenTexts(activity).contains(activity.getString(R.string.no_offers_msg)))
    }

    @Test
    fun nothingNearShowsTheUpdateLocationDialogOnlyAfterALocationWasPicked() {
        // With Austin itself, Cruises returns offers and no dialog appears.
        pick(Category.CRUISES)
        assertEquals(listOf("Lone Prairie Tours", "Bluewake Cruise Line"), merchants())
        assertNull(ShadowDialog.getLatestDialog())
        activity.findViewById<View>(R.id.changeLocation).performClick()
        TestApp.idle()
        assertTrue(currentScreen() is LocationScreen)
        row(activity.findViewById(R.id.locationsList), 0).performClick()
        // Picking Houston reloads Cruises with zip=Houston. The dialog shows, and its flag is then
        // cleared so it won't show again.
        idleUntil { requests("cat=Cruises", "zip=Houston", "p=1").size == 3 && progress.visibility == View.GONE }
        assertEquals(activity.getString(R.string.change_loction_message),
                ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
        assertFalse(storage().isUpdateLocationDialogShouldBeShown)
    }

    @Test
    fun tappingAnOfferOpensItsDetails() {
        row(offers, 0).performClick()
        idleUntil { currentScreen() is OfferDetailsScreen }
        idleUntil { activity.findViewById<TextView>(R.id.title)?.text.toString() == "\$50 off prescription eyewear" }
        // The first row opens details, which request that offer by its id at the same zip.
        assertEquals(1, requests("/api/discount.php?zip=Austin&id=1011").size)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        pick(Category.ALL)
        // With 14 items, scrolling to the last one lands inside the near-end threshold, so page 2
        // is asked for.
        assertEquals(14, offers.adapter!!.itemCount)
        val before = requests("p=2").size
        offers.scrollToPosition(13)
        idleUntil { requests("p=2").size == before + 3 && progress.visibility == View.GONE }
        assertEquals(3, requests("zip=Austin", "size=200", "p=2").size - before)
    }

    @Test
    fun browseWithoutACategoryShowsTheStoredOne() {
        pick(Category.CRUISES)
        // The one-argument setCurrentItem calls the tab listener, so these taps really navigate.
        // Returning gives a BrowseScreen created without a category.
        activity.findViewById<AHBottomNavigation>(R.id.navigation).setCurrentItem(0)
        idleUntil { currentScreen() is FeaturedScreen }
        activity.findViewById<AHBottomNavigation>(R.id.navigation).setCurrentItem(1)
        idleUntil { currentScreen() is BrowseScreen && progress.visibility == View.GONE && offers.adapter!!.itemCount > 0 }
        assertEquals(listOf("Lone Prairie Tours", "Bluewake Cruise Line"), merchants())
        bar.scrollToPosition(Category.CRUISES.ordinal)
        assertTrue(row(bar, Category.CRUISES.ordinal).isSelected)
    }

    @Test
    fun aLoadedPageIsNotRequestedAgain() {
        // Scrolling to position 5 already comes close enough to the end to load page 2.
        offers.scrollToPosition(5)
        awaitPageTwo()
        val before = requests().size
        TestApp.wifiConnects()
        // The clock is moved 1100 ms so that any delayed reload after the Wi-Fi change has time to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        offers.scrollToPosition(0)
        TestApp.idle()
        offers.scrollToPosition(offers.adapter!!.itemCount - 1)
        idleUntil { progress.visibility == View.GONE }
        // On failure, the message lists the extra requests.
        assertEquals(requests().drop(before).toString(), before, requests().size)
    }

    @Test
    fun sendsTheStoredZipElseTheCityElseTheCoordinates() {
        // The stored ZIP wins over the city. With all texts cleared, only lat and lon are sent,
        // for example lat=30.5&lon=-97.7.
        assertEquals(3, requests("zip=Austin", "p=1").size)
        storage().saveCurrentLocationPostal("78205")
        pick(Category.FLIGHTS_VACATION_PACKAGES_RAIL)
        assertEquals(3, requests("cat=Air%20%26%20Rail", "zip=78205", "p=1").size)
        storage().saveCurrentLocation("", "", "", 30.5, -97.7)
        pick(Category.SHOPPING)
        val shopping = requests("cat=Shopping", "p=1")
        assertEquals(3, shopping.size)
        assertTrue(shopping.toString(), shopping.all { it.contains("lat=30.5&lon=-97.7") && !it.contains("zip=") })
    }
}
