/*
 * Both typed places (postal code or city) and device fixes end up on one subject that screens
 * watch through latestAddress. Typed input is emitted as given. A fix is geocoded on the io
 * scheduler, saved, and then emitted as the stored location text. A failed geocode ends the
 * current subject with an error and installs a new one. Screens also register here for permission
 * denials, which MainActivity reports.
 */
package com.dormevel.discounts.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.support.v7.app.AlertDialog
import com.dormevel.discounts.R
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import java.io.IOException
import java.util.Locale
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/**
 * Tells the screens of each new location, typed or taken from the device.
 */
class LocationProvider private constructor(private val context: Context) {

    /**
     * This is a var so that a geocoding failure can swap in a fresh subject. Anyone holding the
     * old observable keeps a stream that has already ended.
     */
    private var addressSubject = PublishSubject.create<String>()
    /**
     * Screens add themselves here and must remove themselves, or the list keeps them.
     */
    private val permissionListeners = mutableListOf<LocationPermissionListener>()

    /**
     * Emits each new location as text. A device fix that gives no address ends it with an error;
     * later subscribers get a fresh stream.
     */
    val latestAddress: Observable<String>
        get() = addressSubject.asObservable()

    fun updateLatestAddressPostal(postalCode: String) = updateLatestAddress(postalCode)

    fun updateLatestAddressCity(city: String) = updateLatestAddress(city)

    /**
     * The place is saved and reported to analytics before it is emitted, so subscribers find it
     * already stored. For example, updateLatestAddressCity("Houston") saves "Houston", sends the
     * event and then emits "Houston".
     */
    private fun updateLatestAddress(location: String) {
        SharedStorage.getInstance(context).saveToRecentLocations(location)
        AARPAnalyticsWrapper.getInstance().sendUpdateLocationEvent(location)
        addressSubject.onNext(location)
    }

    /**
     * Turns a device fix into city, state and ZIP off the main thread, then saves and emits it.
     */
    fun updateCurrentLocation(location: Location) {
        // The Geocoder is asked for at most one address. A null or empty list becomes an
        // IOException, so an unresolvable fix takes the error path.
        Observable.fromCallable<Address> {
            Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                    ?.firstOrNull() ?: throw IOException("No address for $location")
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ address ->
                    SharedStorage.getInstance(context).saveCurrentLocation(address.locality ?: "",
                            address.adminArea ?: "", address.postalCode ?: "", location.latitude, location.longitude)
                    AARPAnalyticsWrapper.getInstance().sendCurrentLocationEvent()
                    // This emits the saved location's text, not the raw Address. Missing fields
                    // were saved as empty strings.
                    addressSubject.onNext(SharedStorage.getInstance(context).currentLocationAsString)
                }, { e ->
                    val failed = addressSubject
                    // The new subject is in place before the error reaches subscribers. A
                    // subscriber that resubscribes in its error handler therefore gets the live
                    // stream.
                    addressSubject = PublishSubject.create()
                    failed.onError(e)
                })
    }

    fun addLocationPermissionListener(listener: LocationPermissionListener) {
        permissionListeners.add(listener)
    }

    fun removeLocationPermissionListener(listener: LocationPermissionListener) {
        permissionListeners.remove(listener)
    }

    fun onLocationPermissionDenied() {
        // The loop runs over a copy, so a listener can remove itself inside onLocationDenyResult.
        permissionListeners.toList().forEach { it.onLocationDenyResult() }
    }

    /**
     * This dialog is built with the caller's context, unlike createUnableDetectLocationDialog,
     * which uses the provider's own.
     */
    fun createLocationErrorDialog(context: Context): AlertDialog = AlertDialog.Builder(context)
            .setTitle(R.string.location_error_title)
            .setMessage(R.string.location_error_msg)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create()

    fun createUnableDetectLocationDialog(): AlertDialog = AlertDialog.Builder(context)
            .setMessage(R.string.unable_detect_location_msg)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create()

    /**
     * getInstance comes from SingletonHolder, built with this private constructor.
     */
    companion object : SingletonHolder<LocationProvider, Context>(::LocationProvider)
}
