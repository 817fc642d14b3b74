/*
 * Exercises the offer details and redeem screens, reached from the home featured list or from
 * Browse. The helpers read text, clicks and visibility from the current screen's view unless a
 * parent view is given. They take started intents from the shadow application and reduce
 * "offer_event" analytics to [interaction type, merchant, offer] triples, so a whole event
 * sequence can be compared at once. openFeatured waits for the five featured rows, scrolls to one
 * and taps it, then waits for the expected title; openRedeem then taps the redeem button. Tests
 * assert on WebView loads, intents, analytics screen names and push tags.
 */
package com.dormevel.discounts

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.TestApp.row
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.legals.LegalsScreen
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.dormevel.discounts.screens.offer.RedeemOfferScreen
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfferTest {

    private lateinit var activity: MainActivity
    /**
     * This getter reads the top screen on each use, so it follows every navigation.
     */
    private val screen: View get() = currentScreen().view
    private val webView get() = screen.findViewById<WebView>(R.id.webView)
    private val analytics get() = UAirship.shared().analytics

    /**
     * parent defaults to the current screen; passing a row view limits the lookup to that row,
     * which is needed where rows repeat the same ids.
     */
    private fun text(id: Int, parent: View = screen) = parent.findViewById<TextView>(id).text.toString()
    private fun click(id: Int, parent: View = screen) = parent.findViewById<View>(id).performClick()
    private fun visibility(id: Int) = screen.findViewById<View>(id).visibility
    /**
     * Each call takes the next recorded intent, so calls must follow the order in which the
     * intents were started.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private fun offerEvents() = analytics.events.filter { it.name == "offer_event" }
            .map { listOf(it.properties["offer_interaction_type"], it.properties["merchant"], it.properties["offer"]) }

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        activity = TestApp.launch("Austin")
    }

    private fun openFeatured(position: Int, title: String) {
        val offers = activity.findViewById<RecyclerView>(R.id.featuredList)
        idleUntil { offers.adapter?.itemCount == 5 }
        // Scrolling first makes sure the row at that position is laid out; position 4 is used
        // below.
        offers.scrollToPosition(position)
        row(offers, position).performClick()
        // The title is checked as well as the screen type, because the details screen can be on
        // top before its offer has loaded.
        idleUntil { currentScreen() is OfferDetailsScreen && text(R.id.title) == title }
    }

    private fun openRedeem(position: Int, title: String) {
        openFeatured(position, title)
        click(R.id.redeemOfferBtn)
        idleUntil { currentScreen() is RedeemOfferScreen }
    }

    @Test
    fun detailsShowTheOfferAndThreeMoreLocationsWithDirectionsAndPhone() {
        openFeatured(0, "Save up to 20% on stays")
        assertEquals("Juniper Lodge Hotels", text(R.id.merchant))
        // The cover view's tag holds an object whose private "model" field is read by reflection
        // to get the image URL it was given.
        val cover = screen.findViewById<View>(R.id.cover).tag
        assertEquals("https://cdn.example/offer_images/juniper-lodge.jpg",
                cover.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(cover))
        val more = screen.findViewById<ViewGroup>(R.id.moreOffersContainer)
        // The three extra locations are listed in order, one child view each.
        assertEquals(listOf("500 E Cesar Chavez St", "1 Lodge Way", "711 Riverwalk"),
                (0 until more.childCount).map { text(R.id.address, more.getChildAt(it)) })

        click(R.id.direction, more.getChildAt(0))
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The geo URI carries the coordinates, then the address as a %20-encoded query.
            assertEquals("geo:30.262,-97.719?q=500%20E%20Cesar%20Chavez%20St", it.dataString)
        }
        click(R.id.phone, more.getChildAt(1))
        started().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            // The details phone dials the number with its dashes, whereas redeem-by-phone below
            // dials digits only.
            assertEquals("tel:512-555-0171", it.dataString)
        }
        val offer = listOf("Juniper Lodge Hotels", "Save up to 20% on stays")
        // Opening from the featured list logs view_details_feature_screen, followed by directions
        // and phone, all for the same merchant and offer.
        assertEquals(listOf("view_details_feature_screen", "directions", "phone").map { listOf(it) + offer }, offerEvents())
        assertEquals(listOf("Offer Details: Juniper Lodge Hotels - Save up to 20% on stays"), analytics.screens)
        assertEquals(setOf("Online", "Nearby"), UAirship.shared().pushManager.tags)
    }

    @Test
    fun aBrowseOfferShowsItsOwnLocation() {
        val categories = activity.findViewById<RecyclerView>(R.id.categoriesList)
        idleUntil { categories.adapter?.itemCount == 6 }
        row(categories, 0).performClick()
        idleUntil { currentScreen() is BrowseScreen }
        val offers = activity.findViewById<RecyclerView>(R.id.offersList)
        idleUntil { offers.adapter?.itemCount == 2 }
        (0..1).map { row(offers, it) }.first { text(R.id.merchant, it) == "Juniper Lodge Hotels" }.performClick()
        idleUntil { currentScreen() is OfferDetailsScreen && text(R.id.title) == "Save up to 20% on stays" }

        val own = screen.findViewById<View>(R.id.offerDetails)
        assertEquals(listOf("Juniper Lodge Hotels", "1.5 miles", "500 E Cesar Chavez St", "Austin, TX 78701", "512-555-0170"),
                listOf(R.id.merchantTitle, R.id.distance, R.id.address, R.id.cityAndZip, R.id.phone).map { text(it, own) })
        // Opened from Browse, the details log plain view_details rather than the featured-screen
        // variant.
        assertEquals(listOf(listOf("view_details", "Juniper Lodge Hotels", "Save up to 20% on stays")), offerEvents())
    }

    @Test
    fun termsAndPrivacyOpenTheLegalsScreen() {
        openFeatured(1, "Free garlic knots with any large pizza")
        click(R.id.termsOfService)
        idleUntil { currentScreen() is LegalsScreen }
        assertEquals("Terms of Service", activity.supportActionBar!!.title)
        // Terms are loaded as inline HTML through loadDataWithBaseURL, while the privacy policy
        // below loads a URL.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Offers are provided by participating merchants"))

        activity.onBackPressed()
        // Waiting for a non-empty title makes sure the details are back before privacy is tapped.
        idleUntil { currentScreen() is OfferDetailsScreen && text(R.id.title).isNotEmpty() }
        click(R.id.privacyPolicy)
        idleUntil { currentScreen() is LegalsScreen }
        assertEquals("https://advantages.members.example/en/about-us/privacy-policy.html", shadowOf(webView).lastLoadedUrl)
        // drop(1) skips the Offer Details screen name recorded when the offer opened.
        assertEquals(listOf("Terms and Conditions", "Privacy Policy"), analytics.screens.drop(1))
    }

    @Test
    fun redeemingAnOnlineOfferVisitsThePartnerSite() {
        openRedeem(0, "Save up to 20% on stays")
        // An online offer hides the at-location container.
        assertEquals(View.GONE, visibility(R.id.redeemAtLocationContainer))
        click(R.id.visitSiteBtn)
        idleUntil { currentScreen() is LegalsScreen }
        assertEquals("https://juniperlodge.example/member", shadowOf(webView).lastLoadedUrl)
        // drop(1) skips the featured-view event, leaving the redeem tap followed by the site
        // visit.
        assertEquals(listOf("redeem", "web"), offerEvents().drop(1).map { it[0] })
    }

    @Test
    fun redeemingAnInStoreOfferByPhoneDialsItsNumber() {
        // Offer 1 is redeemed in store, so the online section is hidden and the location section
        // with its phone number is shown.
        openRedeem(1, "Free garlic knots with any large pizza")
        assertEquals(View.GONE, visibility(R.id.redeemOnlineContainer))
        assertEquals(View.VISIBLE, visibility(R.id.redeemAtLocationContainer))
        assertEquals("512-555-0142", text(R.id.redeemPhoneNumber))
        click(R.id.redeemByPhoneBtn)
        started().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            // The dialed number has the dashes stripped.
            assertEquals("tel:5125550142", it.dataString)
        }
        assertEquals(listOf("phone", "Giorgio's Pizza Kitchen", "Free garlic knots with any large pizza"), offerEvents().last())
        assertTrue(UAirship.shared().analytics.events.any { it.name == "renew_aarp_membership_by_phone" })
    }

    @Test
    fun displayMyCardOpensTheCard() {
        // Position 4 is the last of the five featured rows; this offer shows no redeem-by-phone
        // container.
        openRedeem(4, "20% off apparel and footwear")
        assertEquals(View.GONE, visibility(R.id.redeemByPhoneContainer))
        click(R.id.displayMyCardBtn)
        idleUntil { currentScreen() is LegalsScreen }
        // The card lives on a LegalsScreen with the welcome view visible, and it is recorded under
        // the screen name "Card".
        assertEquals(View.VISIBLE, visibility(R.id.aarpWelcomeView))
        assertEquals("Card", analytics.screens.last())
        assertEquals("display_my_card", offerEvents().last()[0])
    }
}
