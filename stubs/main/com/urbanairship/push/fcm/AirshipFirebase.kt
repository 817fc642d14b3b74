// Stand-in for the Urban Airship SDK's FCM hand-off (com.urbanairship.push.fcm), which no registry
// here serves: it registers a channel for a new token and hands FCM messages to the app's
// AirshipReceiver.
package com.urbanairship.push.fcm

import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.AirshipReceiver
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object AirshipFirebaseInstanceIdService {
    private const val CHANNEL_ID_KEY = "channel_id"

    // The channel id is made once and kept; later token refreshes update the same channel.
    @JvmStatic
    fun processTokenRefresh(context: Context) {
        val preferences = context.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE)
        val storedId = preferences.getString(CHANNEL_ID_KEY, null)
        val channelId = storedId ?: UUID.randomUUID().toString()
        preferences.edit().putString(CHANNEL_ID_KEY, channelId).apply()
        AirshipReceiver.sendChannel(context, channelId, storedId == null)
    }
}

object AirshipFirebaseMessagingService {
    private val notificationIds = AtomicInteger()

    // A push with an alert gets a notification id; one without is delivered silently.
    @JvmStatic
    fun processMessageSync(context: Context, message: RemoteMessage?) {
        val push = Bundle()
        message?.data?.forEach { (key, value) -> push.putString(key, value) }
        val notificationId = if (push.getString("alert") != null) notificationIds.incrementAndGet() else null
        AirshipReceiver.sendPush(context, push, notificationId)
    }
}
