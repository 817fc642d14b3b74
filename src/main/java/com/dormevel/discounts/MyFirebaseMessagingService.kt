/*
 * Passes the Firebase Cloud Messaging callbacks on to the Airship library: new registration tokens
 * trigger an Airship token refresh, and incoming messages are handed over for processing, each
 * call getting the application context.
 */
package com.dormevel.discounts

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.push.fcm.AirshipFirebaseInstanceIdService
import com.urbanairship.push.fcm.AirshipFirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = MyFirebaseMessagingService::class.java.simpleName


    override fun onNewToken(token: String?) {

        Log.d(TAG, "generated new push token.")
        // Process the new token with AirshipFirebaseInstanceIdService.
        AirshipFirebaseInstanceIdService.processTokenRefresh(applicationContext)


    }

    /**
     * The message is forwarded as is, with no filtering, so every message this service receives
     * reaches Airship.
     */
    override fun onMessageReceived(message: RemoteMessage?) {

        // Process the received message with AirshipFirebaseMessagingService
        AirshipFirebaseMessagingService.processMessageSync(applicationContext, message)

    }

}
