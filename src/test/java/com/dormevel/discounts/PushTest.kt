/*
 * Calls the token and message callbacks of MyFirebaseMessagingService directly, on an instance
 * built by Robolectric, and checks what is logged under the "UrbanAirshipReceiver" tag.
 * receiverLogs idles first so that queued work finishes before the logs are read. Logs accumulate
 * within a test, so a later read repeats the earlier lines.
 */
package com.dormevel.discounts

import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var service: MyFirebaseMessagingService

    private fun receiverLogs(): List<String> {
        TestApp.idle()
        return ShadowLog.getLogsForTag("UrbanAirshipReceiver").map { it.msg }
    }

    @get:Rule
    val appRule = AppRule()

    @Before
    fun setUp() {
        service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    }

    @Test
    fun aNewTokenCreatesTheChannelOnceAndUpdatesItAfter() {
        service.onNewToken("token-1")
        val created = receiverLogs().single()
        // The channel id must be 36 characters of hex digits and dashes, the UUID form.
        assertTrue(created, Regex("Channel created\\. Channel Id:[-0-9a-f]{36}\\.").matches(created))
        service.onNewToken("token-2")
        // A second token logs "updated" with the same channel id, after the earlier "created"
        // line.
        assertEquals(listOf(created, created.replace("created", "updated")), receiverLogs())
    }

    @Test
    fun incomingMessagesReachTheReceiverWithANotificationOnlyWhenTheyHaveAnAlert() {
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("alert", "Half-price pizza").build())
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("refresh", "offers").build())
        val logs = receiverLogs()
        // The message with an alert logs its receipt and then a posted notification. The data-only
        // message logs a single line with a null alert and no notification, which makes three
        // lines in all.
        assertEquals(3, logs.size)
        assertEquals("Received push message. Alert: Half-price pizza. posted notification: true", logs[0])
        assertTrue(logs[1], logs[1].matches(Regex("Notification posted\\. Alert: Half-price pizza\\. NotificationId: \\d+")))
        assertEquals("Received push message. Alert: null. posted notification: false", logs[2])
    }
}
