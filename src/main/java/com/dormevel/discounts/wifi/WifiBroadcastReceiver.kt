package com.dormevel.discounts.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager

/**
 * Registered by the screens for the Wi-Fi network-state broadcast; tells them whether Wi-Fi is
 * connected now.
 */
class WifiBroadcastReceiver(private val callback: WifiReceiverCallback) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The state held at registration is no change.
        if (isInitialStickyBroadcast) return
        val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
        callback.onCurrentWifiChanged(networkInfo?.isConnected == true)
    }
}
