/*
 * Lets a screen learn, through LocationProvider, that location permission was denied.
 */
package com.dormevel.discounts.utils

interface LocationPermissionListener {
    fun onLocationDenyResult()
}
