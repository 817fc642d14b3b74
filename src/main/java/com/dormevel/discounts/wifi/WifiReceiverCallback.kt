/*
 * Receives whether Wi-Fi is connected after each later network-state broadcast.
 */
package com.dormevel.discounts.wifi

interface WifiReceiverCallback {
    fun onCurrentWifiChanged(isConnected: Boolean)
}
