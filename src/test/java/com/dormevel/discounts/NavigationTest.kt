/*
 * Covers the bottom tabs, the account screen and back handling in MainActivity. tab clicks the
 * AHBottomNavigation item at a position; as the tab-order test shows, 0 to 3 open Featured,
 * Browse, Legals and Account. Each test starts once the six home categories have loaded. Results
 * are checked through the current screen, the navigator's root state, intents recorded by the
 * shadow application, the latest toast, and UAirship's analytics events and push tags.
 */
package com.dormevel.discounts

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.webkit.WebView
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.TestApp.row
import com.dormevel.discounts.screens.account.AccountScreen
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.screens.legals.LegalsScreen
import com.dormevel.discounts.screens.offer.OfferDetailsScreen
import com.urbanairship.UAirship
import com.wealthfront.magellan.support.SingleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private lateinit var activity: MainActivity
    private val accountRows get() = activity.findViewById<RecyclerView>(R.id.accountRecyclerView)

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        activity = TestApp.launch("Austin")
        // Waiting for the home categories keeps taps from racing the first load.
        idleUntil { activity.findViewById<RecyclerView>(R.id.categoriesList).adapter?.itemCount == 6 }
    }

    private fun tab(position: Int) =
            activity.findViewById<AHBottomNavigation>(R.id.navigation).getViewAtPosition(position).performClick()

    /**
     * Tab 3 opens Account, and the wait makes sure it is on top before rows are read.
     */
    private fun openAccount() {
        tab(3)
        idleUntil { currentScreen() is AccountScreen }
    }

    @Test
    fun accountListsItsRowsAndVersionAndRenewDials() {
        openAccount()
        // Checks the version name and the build code together, as the label shows them.
        assertEquals("Version 4.4(40028)", activity.findViewById<TextView>(R.id.accountVersionLabel).text.toString())
        assertEquals(listOf("Renew AARP Membership", "Privacy Policy"),
                (0..1).map { row(accountRows, it).findViewById<TextView>(R.id.accountItemTitle).text.toString() })
        row(accountRows, 0).performClick()
        // nextStartedActivity returns the next intent the shadow application recorded, so the dial
        // intent can be inspected without a dialer running.
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:15555550123", dial.dataString)
    }

    @Test
    fun withoutAReadySimRenewShowsTheNoTelephonyToastInsteadOfTheDialer() {
        // The SIM is set absent before Account opens, so the renew row must not start anything and
        // must show the no-telephony toast instead.
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        openAccount()
        row(accountRows, 0).performClick()
        // Null means no activity was started by the tap.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("Sorry, there is no telephony on your device.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accountPrivacyRowOpensThePrivacyPage() {
        openAccount()
        row(accountRows, 1).performClick()
        idleUntil { currentScreen() is LegalsScreen }
        val webView = currentScreen().view.findViewById<WebView>(R.id.webView)
        assertEquals("https://advantages.members.example/en/about-us/privacy-policy.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backFromAccountReturnsToTheRootScreen() {
        openAccount()
        activity.onBackPressed()
        // Polls until Account has been popped.
        idleUntil { currentScreen() !is AccountScreen }
        // Back from Account lands on the Featured root without finishing the activity.
        assertFalse(activity.isFinishing)
        assertEquals(FeaturedScreen::class.java, currentScreen().javaClass)
    }

    @Test
    fun choosingABrowseCategoryReportsItsFilter() {
        tab(1)
        idleUntil { currentScreen() is BrowseScreen }
        val categories = activity.findViewById<RecyclerView>(R.id.categoriesRecyclerView)
        // Row 3 is scrolled to first so that it is laid out before it is looked up.
        categories.scrollToPosition(3)
        row(categories, 3).performClick()
        // The tap must log exactly one filter_event, carrying the category title, and that title
        // must become the only push tag.
        assertEquals(listOf(mapOf("filter_type" to "Car & Truck Rentals")),
                UAirship.shared().analytics.events.filter { it.name == "filter_event" }.map { it.properties })
        assertEquals(setOf("Car & Truck Rentals"), UAirship.shared().pushManager.tags)
    }

    @Test
    fun bottomTabsOpenTheRootsAndTheCardAndAccountAboveThem() {
        // Order matters, because each tab is tapped from the previous tab's screen, ending back on
        // 0 from Account. Positions 0 and 1 are roots while 2 and 3 sit above them, so atRoot must
        // equal position < 2.
        listOf(1 to BrowseScreen::class, 2 to LegalsScreen::class, 3 to AccountScreen::class, 0 to FeaturedScreen::class)
                .forEach { (position, screen) ->
                    tab(position)
                    idleUntil { screen.isInstance(currentScreen()) }
                    assertEquals(position < 2, SingleActivity.getNavigator().atRoot())
                }
    }

    @Test
    fun backLetsTheScreensGoBackFirstThenLeaves() {
        // The first featured offer pushes its details above the Featured root.
        row(activity.findViewById(R.id.featuredList), 0).performClick()
        idleUntil { currentScreen() is OfferDetailsScreen }
        activity.onBackPressed()
        idleUntil { currentScreen() is FeaturedScreen }
        assertFalse(activity.isFinishing)
        // A second back at the root leaves, finishing the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
