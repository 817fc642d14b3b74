/*
 * Tests the search flow that starts from the launched activity's SearchView. Focus shows the
 * category list, typing shows suggestions with the term in bold, and submitting shows results
 * whose offers open their details. Failure cases swap the "discounts.api.url" system property to a
 * closed local port and re-run the client's init, then restore TestApp.server's base URL and init
 * again. Requests are checked with TestApp.requests, filtered by substrings.
 */
package com.dormevel.discounts

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.dormevel.discounts.api.AarpApiClient
import com.dormevel.discounts.model.Category
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.dormevel.discounts.screens.search.SearchCategoryListScreen
import com.dormevel.discounts.screens.search.SearchResultListScreen
import com.dormevel.discounts.screens.search.SearchSuggestionListScreen
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.TestApp.requests
import com.dormevel.discounts.TestApp.row
import com.dormevel.discounts.TestApp.storage
import java.net.ServerSocket
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private lateinit var activity: MainActivity
    private lateinit var search: SearchView
    private val results get() = activity.findViewById<RecyclerView>(R.id.searchOffersList)

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        // Touch mode is set before launch, so the activity starts in it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        activity = TestApp.launch("Austin")
        search = activity.findViewById(R.id.searchView)
    }

    /**
     * Scrolls before the lookup so rows past the visible ones are laid out.
     */
    private fun rowAt(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        return row(list, position)
    }

    /** Points the API client at a port where nothing answers, as when the network drops. */
    private fun withTheApiUnreachable(block: () -> Unit) {
        val client = AarpApiClient.getInstance(activity)
        try {
            // ServerSocket(0) takes a free port from the system and use closes it straight away,
            // so nothing is listening there when the client connects.
            System.setProperty("discounts.api.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
            client.init()
            block()
            // Settling inside try lets the failing calls finish before the URL is restored, so a
            // late request cannot reach the working server.
            TestApp.settle()
        } finally {
            // The finally block restores the URL and re-runs init even if the block throws.
            System.setProperty("discounts.api.url", TestApp.server.baseUrl)
            client.init()
        }
    }

    private fun typeAndWaitForSuggestions(term: String) {
        // false only types the term, so suggestions load without a submit.
        search.setQuery(term, false)
        idleUntil { currentScreen() is SearchSuggestionListScreen }
    }

    @Test
    fun focusOpensTheCategoryListAndPickingOneOpensBrowseOnIt() {
        // The SearchView's own search button gives the view focus, which opens the category list.
        search.findViewById<View>(android.support.v7.appcompat.R.id.search_button).performClick()
        TestApp.idle()
        assertTrue(currentScreen() is SearchCategoryListScreen)
        // The enum ordinal is used as the row position, so this relies on the list following
        // Category's declaration order.
        rowAt(activity.findViewById(R.id.popularCategoryRecyclerView), Category.CRUISES.ordinal).performClick()
        idleUntil { currentScreen() is BrowseScreen }
        assertEquals(Category.CRUISES, storage().selectedCategory)
        // Browse on the chosen category must send exactly three page-one requests.
        idleUntil { requests("cat=Cruises%20%26%20Tours", "p=1").size == 3 }
    }

    @Test
    fun typingShowsSuggestionsWithTheTermInBoldAndPickingOneOpensItsResults() {
        search.setQuery("piz", false)
        val list = { activity.findViewById<RecyclerView>(R.id.searchSuggestionRecyclerView) }
        idleUntil { currentScreen() is SearchSuggestionListScreen && list().adapter?.itemCount == 6 }
        val texts = (0 until 6).map { rowAt(list(), it).findViewById<TextView>(R.id.searchSuggestionText).text as Spanned }
        assertEquals(listOf("15% off at your neighborhood pizza place", "Brickstone Pizza Co.", "Free garlic knots with any large pizza",
                "Giorgio's Pizza Kitchen", "20% off online pizza orders", "PizzaPronto Delivery"), texts.map { it.toString() })
        for (text in texts) {
            // Each suggestion must have exactly one bold span, covering the first case-insensitive
            // "piz". For "Giorgio's Pizza Kitchen", indexOf gives 10, so the span is 10 to 13.
            val bold = text.getSpans(0, text.length, StyleSpan::class.java).filter { it.style == Typeface.BOLD }
            val start = text.toString().indexOf("piz", ignoreCase = true)
            assertEquals(text.toString(), listOf(start to start + 3), bold.map { text.getSpanStart(it) to text.getSpanEnd(it) })
        }
        // Row 3 is "Giorgio's Pizza Kitchen", whose results hold that single merchant.
        rowAt(list(), 3).performClick()
        idleUntil { currentScreen() is SearchResultListScreen && results.adapter?.itemCount == 1 }
        assertEquals("Giorgio's Pizza Kitchen", row(results, 0).findViewById<TextView>(R.id.merchant).text.toString())
        row(results, 0).performClick()
        idleUntil { currentScreen() is OfferDetailsScreen }
        idleUntil { activity.findViewById<TextView>(R.id.title)?.text.toString() == "Free garlic knots with any large pizza" }
        // Exactly one details request for offer 1002, so the tap fetched the details once.
        assertEquals(1, requests("/api/discount.php", "id=1002").size)
    }

    @Test
    fun aFailedSuggestionsRequestLeavesTheCategoryList() {
        // The typed query's suggestion request fails against the closed port.
        withTheApiUnreachable {
            search.setQuery("piz", false)
            TestApp.idle()
        }
        // After the failure the category list stays on top.
        assertTrue(currentScreen() is SearchCategoryListScreen)
    }

    @Test
    fun aFailedDetailsRequestLeavesTheResults() {
        // Suggestions are shown first, so the submit happens from the suggestion screen.
        typeAndWaitForSuggestions("garlic")
        search.setQuery("garlic", true)
        idleUntil { currentScreen() is SearchResultListScreen && results.adapter?.itemCount == 1 }
        // Only the tap runs against the closed port; the details request fails and the results
        // screen stays.
        withTheApiUnreachable { row(results, 0).performClick() }
        assertTrue(currentScreen() is SearchResultListScreen)
    }

    @Test
    fun submittingATermOpensItsResults() {
        typeAndWaitForSuggestions("garlic")
        search.setQuery("garlic", true)
        idleUntil { currentScreen() is SearchResultListScreen && results.adapter?.itemCount == 1 }
        assertEquals("Giorgio's Pizza Kitchen", row(results, 0).findViewById<TextView>(R.id.merchant).text.toString())
    }

    @Test
    fun aTermShorterThanThreeShowsTheTooShortDialog() {
        // "ab" has only two characters, below the minimum of three.
        search.setQuery("ab", true)
        TestApp.idle()
        assertEquals(activity.getString(R.string.too_short_query_msg),
                ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
        assertTrue(currentScreen() is SearchCategoryListScreen)
    }

    @Test
    fun aSearchWithoutResultsShowsTheNoResultsMessage() {
        typeAndWaitForSuggestions("zqxv")
        search.setQuery("zqxv", true)
        // A finished search is detected by its progress view being GONE, since an item count of
        // zero alone cannot tell a finished empty search from one still loading.
        idleUntil { currentScreen() is SearchResultListScreen && activity.findViewById<View>(R.id.searchProgressView).visibility == View.GONE }
        assertEquals(0, results.adapter!!.itemCount)
        assertTrue(TestApp.screenTexts(activity).contains(activity.getString(R.string.no_search_results)))
    }
}
