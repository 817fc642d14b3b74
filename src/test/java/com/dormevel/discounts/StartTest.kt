/*
 * Checks the first screen after launch: Welcome when nothing is stored, Featured when
 * TestApp.launch first saves a location through saveCurrentLocationCity.
 */
package com.dormevel.discounts

import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.screens.welcome.WelcomeScreen
import com.dormevel.discounts.TestApp.currentScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val appRule = AppRule()

    @Test
    fun showsWelcomeWithoutAStoredLocation() {
        TestApp.launch()
        assertTrue(currentScreen() is WelcomeScreen)
    }

    @Test
    fun showsFeaturedWhenALocationIsStored() {
        // The zip code is saved as a city here, and that is enough for the stored-location check
        // to pass.
        TestApp.launch("78701")
        assertTrue(currentScreen() is FeaturedScreen)
    }
}
