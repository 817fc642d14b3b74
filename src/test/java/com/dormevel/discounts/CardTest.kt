/*
 * Robolectric tests of the Card tab, a LegalsScreen of type CARD. A stored member shows the card
 * details and a barcode, which is decoded back from the drawn bitmap. Without a member, the
 * welcome view leads to a login page in a WebView, and the login's result comes from the query of
 * a redirect URL that the WebView client intercepts. Success saves the member and shows the card.
 * Failure shows an error panel whose button dials support. Analytics event names and screens are
 * checked along the way.
 */
package com.dormevel.discounts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dormevel.discounts.TestApp.currentScreen
import com.dormevel.discounts.TestApp.idleUntil
import com.dormevel.discounts.model.AARPData
import com.dormevel.discounts.screens.legals.LegalsScreen
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.Code128Reader
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardTest {

    /**
     * The fields are first name, last name, member number, valid-thru and enrol date, in the same
     * order as the login callback's query keys.
     */
    private val member = AARPData("Ann", "Lee", "4711", "12/2027", "01/2020")
    private val screen: View get() = currentScreen().view
    private val webView get() = screen.findViewById<WebView>(R.id.webView)
    private val eventNames get() = UAirship.shared().analytics.events.map { it.name }

    private fun visibility(id: Int) = screen.findViewById<View>(id).visibility
    private fun cardTexts() = listOf(R.id.membershipName, R.id.membershipNumber, R.id.validThru)
            .map { screen.findViewById<TextView>(it).text.toString() }

    @get:Rule
    val appRule = AppRule()

    /**
     * The member is saved before launch so the screen finds it when shown. Tab 2 is clicked
     * through its view, as a user would.
     */
    private fun openCard(stored: AARPData?) {
        stored?.let { TestApp.storage().saveAARPMember(it) }
        val activity = TestApp.launch("Austin")
        activity.findViewById<AHBottomNavigation>(R.id.navigation).getViewAtPosition(2).performClick()
        idleUntil { currentScreen() is LegalsScreen }
    }

    /**
     * Tapping login hides the welcome view and loads the login URL, with screen_view followed by
     * user_login recorded.
     */
    private fun login() {
        assertEquals(View.VISIBLE, visibility(R.id.aarpWelcomeView))
        screen.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(View.GONE, visibility(R.id.aarpWelcomeView))
        assertEquals("https://discounts.agency.example/auth/login.php", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("screen_view", "user_login"), eventNames)
    }

    /**
     * This calls the client as if the page redirected. True means the client handled the URL
     * itself.
     */
    private fun callback(query: String) = assertTrue(shadowOf(webView).webViewClient
            .shouldOverrideUrlLoading(webView, "http://discounts.agency.example/auth/welcome.html?$query"))

    /**
     * The drawn ARGB pixels are turned into luminance and then binarised before being decoded as
     * Code 128.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return Code128Reader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun theCardShowsTheStoredMemberWithItsBarcode() {
        openCard(member)
        assertEquals(View.VISIBLE, visibility(R.id.aarpCard))
        assertEquals(View.GONE, visibility(R.id.aarpWelcomeView))
        assertEquals(listOf("Ann Lee", "4711", "12/2027"), cardTexts())
        val barcode = screen.findViewById<ImageView>(R.id.barcode).drawable as BitmapDrawable
        // This checks the barcode actually drawn, not only the data passed to the generator.
        assertEquals("0006049204711", decode(barcode.bitmap))
        assertEquals(listOf("Card"), UAirship.shared().analytics.screens)
    }

    @Test
    fun aSuccessfulLoginSavesTheMemberAndShowsTheCard() {
        openCard(null)
        login()
        callback("status=success&first_name=Ann&last_name=Lee&member_account_id=4711" +
                "&member_expiration_date=12%2F2027&member_enroll_date=01%2F2020")
        assertEquals(member, TestApp.storage().aaarpMember)
        assertEquals(View.VISIBLE, visibility(R.id.aarpCard))
        assertEquals(listOf("Ann Lee", "4711", "12/2027"), cardTexts())
    }

    @Test
    fun aFailedLoginShowsTheErrorPanelWhoseButtonDialsSupport() {
        openCard(null)
        login()
        callback("status=failure")
        // A failed status saves no member.
        assertNull(TestApp.storage().aaarpMember)
        assertEquals(View.VISIBLE, visibility(R.id.errorDataContainer))
        assertEquals(View.GONE, visibility(R.id.cardDataContainer))
        screen.findViewById<View>(R.id.callSupportBtn).performClick()
        // The support button starts an ACTION_DIAL intent rather than placing the call itself.
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:18005550100", dial.dataString)
        assertEquals("support_call", eventNames.last())
    }
}
