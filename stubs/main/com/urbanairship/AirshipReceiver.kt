// Stand-in for the Urban Airship SDK's AirshipReceiver (com.urbanairship), which no registry here
// serves: the app's receiver, declared in its manifest for ACTION, gets the stand-in's channel and
// push events as these callbacks.
package com.urbanairship

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.urbanairship.push.PushMessage

abstract class AirshipReceiver : BroadcastReceiver() {

    class NotificationInfo(val message: PushMessage, val notificationId: Int)

    class ActionButtonInfo(val buttonId: String)

    companion object {
        const val ACTION = "com.urbanairship.airship.RECEIVER"
        private const val EXTRA_EVENT = "event"
        private const val EXTRA_CHANNEL_ID = "channel_id"
        private const val EXTRA_PUSH = "push"
        private const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val CHANNEL_CREATED = "channel_created"
        private const val CHANNEL_UPDATED = "channel_updated"
        private const val PUSH_RECEIVED = "push_received"

        fun sendChannel(context: Context, channelId: String, created: Boolean) = send(context, Intent()
            .putExtra(EXTRA_EVENT, if (created) CHANNEL_CREATED else CHANNEL_UPDATED)
            .putExtra(EXTRA_CHANNEL_ID, channelId))

        // A notificationId of null means no notification was posted for the push.
        fun sendPush(context: Context, push: Bundle, notificationId: Int?) = send(context, Intent()
            .putExtra(EXTRA_EVENT, PUSH_RECEIVED)
            .putExtra(EXTRA_PUSH, push)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId ?: -1))

        private fun send(context: Context, intent: Intent) =
            context.sendBroadcast(intent.setAction(ACTION).setPackage(context.packageName))
    }

    /**
     * Only the channel and push-received events are dispatched, so onNotificationOpened and
     * onNotificationDismissed are never called in this stub, unlike the SDK's receiver, which
     * calls them when the user opens or dismisses a notification.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra(EXTRA_EVENT)) {
            CHANNEL_CREATED -> onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID)!!)
            CHANNEL_UPDATED -> onChannelUpdated(context, intent.getStringExtra(EXTRA_CHANNEL_ID)!!)
            PUSH_RECEIVED -> {
                val message = PushMessage(intent.getBundleExtra(EXTRA_PUSH)!!)
                val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
                onPushReceived(context, message, notificationId >= 0)
                if (notificationId >= 0) {
                    onNotificationPosted(context, NotificationInfo(message, notificationId))
                }
            }
        }
    }

    open fun onChannelCreated(context: Context, channelId: String) {}

    open fun onChannelUpdated(context: Context, channelId: String) {}

    open fun onChannelRegistrationFailed(context: Context) {}

    open fun onPushReceived(context: Context, message: PushMessage, notificationPosted: Boolean) {}

    open fun onNotificationPosted(context: Context, notificationInfo: NotificationInfo) {}

    open fun onNotificationOpened(context: Context, notificationInfo: NotificationInfo): Boolean = false

    open fun onNotificationOpened(context: Context, notificationInfo: NotificationInfo, actionButtonInfo: ActionButtonInfo): Boolean = false

    open fun onNotificationDismissed(context: Context, notificationInfo: NotificationInfo) {}
}
