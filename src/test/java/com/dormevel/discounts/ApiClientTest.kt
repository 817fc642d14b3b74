/*
 * Robolectric checks that the API clients reach the expected paths and parse their JSON, using the
 * shared test server and a one-off local HttpServer.
 */
package com.dormevel.discounts

import com.dormevel.discounts.api.AarpApiClient
import com.dormevel.discounts.api.HomeAarpApiClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each call runs init again, so the client picks up the current discounts.api.url property.
     */
    private fun api() = AarpApiClient.getInstance(app).apply { init() }.aarpApiClient!!

    @get:Rule
    val appRule = AppRule()

    @Test
    fun theApiClientStripsTheWrappingCharactersAndTheHomeClientReadsFilesAsStored() {
        // Only requests made after this count are checked, since other tests share the server.
        val before = TestApp.server.requests.size
        val home = HomeAarpApiClient.getInstance(app).apply { init() }.aarpApiClient!!
        assertEquals("Free garlic knots with any large pizza", api().getOfferDetails("Austin", "1002").toBlocking().first().title)
        assertEquals("Featured Offers", home.getHomeOffers().toBlocking().first().title)
        // The offer-details request sends the city text in the zip parameter, and the home client
        // fetches a stored JSON file by its path.
        assertTrue(TestApp.server.requests.drop(before).containsAll(
                listOf("/api/discount.php?zip=Austin&id=1002", "/home/home-screen-scrolling-offers-one.json")))
    }

    @Test
    fun bodiesOfTwoCharactersReachGsonUnchanged() {
        // Port 0 picks any free port. The handler answers every path with the exact 2-byte body
        // "{}".
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        try {
            System.setProperty("discounts.api.url", "http://127.0.0.1:${server.address.port}")
            // "{}" parses into an object whose title is null.
            assertNull(api().getOfferDetails("Austin", "1002").toBlocking().first().title)
        } finally {
            // The property is restored and the client re-initialised, so later tests no longer
            // point at the stopped server.
            System.setProperty("discounts.api.url", TestApp.server.baseUrl)
            AarpApiClient.getInstance(app).init()
            server.stop(0)
        }
    }
}
