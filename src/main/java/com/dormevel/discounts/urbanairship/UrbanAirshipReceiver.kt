/*
 * Receives Airship SDK callbacks for channel registration and for the push notification lifecycle,
 * and only writes each one to the log. Every log line uses the fixed TAG. The context each
 * callback receives is never used, and no callback changes app state. Both notification-opened
 * callbacks return false rather than reporting the open as handled.
 */
package com.dormevel.discounts.urbanairship

import android.content.Context
import android.util.Log

import com.urbanairship.AirshipReceiver
import com.urbanairship.push.PushMessage

class UrbanAirshipReceiver : AirshipReceiver() {
    companion object {
        private const val TAG = "UrbanAirshipReceiver"
    }

    override fun onChannelCreated(context: Context, channelId: String) {
        // The channel ID is logged on creation and again on each update, so the log shows its
        // changes over time.
        Log.i(TAG, "Channel created. Channel Id:" + channelId + ".")
    }

    override fun onChannelUpdated(context: Context, channelId: String) {
        Log.i(TAG, "Channel updated. Channel Id:" + channelId + ".")
    }

    override fun onChannelRegistrationFailed(context: Context) {
        // No channel ID exists in this case, so only the failure itself is logged.
        Log.i(TAG, "Channel registration failed.")
    }

    override fun onPushReceived(context: Context, message: PushMessage, notificationPosted: Boolean) {
        // notificationPosted shows whether a notification was displayed for this push.
        Log.i(TAG, "Received push message. Alert: " + message.alert + ". posted notification: " + notificationPosted)
    }

    override fun onNotificationPosted(context: Context, notificationInfo: NotificationInfo) {
        val message = notificationInfo.message
        Log.i(TAG, "Notification posted. Alert: " + message.alert + ". NotificationId: " + notificationInfo.notificationId)
    }

    override fun onNotificationOpened(context: Context, notificationInfo: NotificationInfo): Boolean {
        val message = notificationInfo.message
        Log.i(TAG, "Notification opened. Alert: " + message.alert + ". NotificationId: " + notificationInfo.notificationId)
        return false
    }

    override fun onNotificationOpened(context: Context, notificationInfo: NotificationInfo, actionButtonInfo: ActionButtonInfo): Boolean {
        // This variant fires for action button taps and logs the button ID instead of the alert
        // text.
        Log.i(TAG, "Notification action button opened. Button ID: " + actionButtonInfo.buttonId + ". NotificationId: " + notificationInfo.notificationId)
        return false
    }

    override fun onNotificationDismissed(context: Context, notificationInfo: NotificationInfo) {
        val message = notificationInfo.message
        // A dismissal is only logged; the message's alert and the notification ID are written, and
        // nothing else happens.
        Log.i(TAG, "Notification dismissed. Alert: " + message.alert + ". Notification ID: " + notificationInfo.notificationId)
    }
}
