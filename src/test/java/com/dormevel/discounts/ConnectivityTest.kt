/*
 * Robolectric tests of Featured without a network. They check for a single no-connection dialog
 * and no home requests while offline. Home data reloads exactly 500 ms after Wi-Fi connects, and a
 * pending reload is dropped if the screen is left. A silent server triggers the timeout toast at
 * 30 virtual seconds. Requests are counted under the /home/ path, and dialogs are matched by their
 * message text.
 */
package com.dormevel.discounts

import android.app.Dialog
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dormevel.discounts.TestApp.idleUntil
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the message text used to pick out the no-connection dialogs among all shown dialogs.
     */
    private val noConnection = "Check your internet connection and try again."

    @get:Rule
    val appRule = AppRule()

    /**
     * A null active network makes the connection check fail.
     */
    private fun goOffline() =
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun noConnectionDialogs() = ShadowDialog.getShownDialogs().filter { message(it) == noConnection }

    private fun homeRequests() = TestApp.server.requests.count { it.startsWith("/home/") }

    /**
     * This advances the main looper's clock, which runs any delayed main-thread work that has come
     * due.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun withoutANetworkFeaturedShowsTheNoConnectionDialogAndRequestsNothing() {
        goOffline()
        val before = homeRequests()
        TestApp.launch("Austin")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(true, dialog?.isShowing)
        assertEquals(noConnection, message(dialog))
        assertEquals(before, homeRequests())
    }

    @Test
    fun theNoConnectionDialogShowsOncePerShowing() {
        goOffline()
        TestApp.launch("Austin")
        // The dialog from the first check is still open, so a second offline check adds no new
        // one.
        assertEquals(1, noConnectionDialogs().size)
        TestApp.wifiConnects()
        pass(600)
        assertEquals(1, noConnectionDialogs().size)
    }

    @Test
    fun aWifiReconnectLoadsTheHomeDataThatCouldNotLoadWithoutANetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The network is kept so it can be put back after the offline launch.
        val network = connectivity.activeNetworkInfo
        goOffline()
        val activity = TestApp.launch("Austin")
        val before = homeRequests()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        TestApp.wifiConnects()
        // Nothing is requested at 499 ms. At 500 ms the home data loads, adding two /home/
        // requests and six categories.
        pass(499)
        assertEquals(before, homeRequests())
        pass(1)
        idleUntil { activity.findViewById<RecyclerView>(R.id.categoriesList).adapter?.itemCount == 6 }
        assertEquals(before + 2, homeRequests())
    }

    @Test
    fun aWifiChangeJustBeforeLeavingFeaturedReloadsNothing() {
        val activity = TestApp.launch("Austin")
        idleUntil { activity.findViewById<RecyclerView>(R.id.categoriesList).adapter?.itemCount == 6 }
        val before = homeRequests()
        TestApp.wifiConnects()
        // Featured is left before the 500 ms delay ends, and the reload never runs.
        activity.findViewById<View>(R.id.browseAllBtn).performClick()
        pass(600)
        assertEquals(before, homeRequests())
    }

    @Test
    fun homeDataTakingOver30SecondsShowsTheTimeoutToast() {
        val scheduler = TestScheduler()
        val computationHook = RxJavaHooks.getOnComputationScheduler()
        // The socket accepts connections but never answers, so the home request hangs until the
        // timeout. Closing it at the end ends the hang.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
            try {
                // The computation scheduler is swapped for a TestScheduler, so the 30-second
                // timeout runs on virtual time.
                RxJavaHooks.setOnComputationScheduler { scheduler }
                System.setProperty("discounts.home.url", "http://127.0.0.1:${silent.localPort}/")
                TestApp.launch("Austin")
                // At 29 seconds there is no toast, and at 30 seconds the timeout toast appears.
                scheduler.advanceTimeBy(29, TimeUnit.SECONDS)
                TestApp.idle()
                assertNull(ShadowToast.getLatestToast())
                scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
                idleUntil { ShadowToast.getLatestToast() != null }
                assertEquals("Offers are taking too long to load. Please try again.", ShadowToast.getTextOfLatestToast())
            } finally {
                // The hook and the home URL are restored even when an assertion fails, so later
                // tests are unaffected.
                RxJavaHooks.setOnComputationScheduler(computationHook)
                System.setProperty("discounts.home.url", TestApp.server.homeUrl)
            }
        }
    }
}
