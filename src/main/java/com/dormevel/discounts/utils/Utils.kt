/*
 * Helpers for offer lists, typed locations, HTML links, the soft keyboard and phone calls. Offer
 * filtering builds on one dedupe-and-sort pass. Saving a location uses isZipCode to pick the
 * postal or city path and isLocationExist to decide whether LocationProvider is also updated.
 */
package com.dormevel.discounts.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.dormevel.discounts.model.PointOMT

object Utils {
    fun isNullOrEmpty(string: String?) = string == null || string.isEmpty()

    fun hideKeyboard(view: View, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Runs the full dedupe and ordering first, so limited-time offers keep their distance order
     * and only offers with an empty or null end_date are dropped.
     */
    fun filterTimeLimitedOffers(offers: List<PointOMT>): List<PointOMT> = filterOutDuplicateOffersAndSort(offers)
            .filter { !isNullOrEmpty(it.end_date) }

    fun filterOutDuplicateOffersAndSort(offers: List<PointOMT>) : List<PointOMT> {
        // An offer is a duplicate if it shares the id or the discount id with one already kept
        val uniq: MutableList<PointOMT> = ArrayList()
        for (item in offers) {
            var exists = false
            for (uniqItem in uniq) {
                // The first occurrence in input order is kept; any later item matching it on
                // either field is skipped.
                if ((uniqItem._id == item._id) || (uniqItem.discount_id == item.discount_id)) {
                    exists = true
                    break
                }
            }
            if (!exists) {
                uniq += item
            }
        }

        // Limited-time offers come first, then the rest; each group is sorted by distance
        var ltoDistanceValue = uniq.filter { !isNullOrEmpty(it.end_date) }
                .filter { it.distance != 0.0 }
                .sortedBy(PointOMT::distance)

        // All distances here are 0.0 and sortedBy is stable, so this group keeps its input order.
        var ltoNoDistanceValue = uniq.filter { !isNullOrEmpty(it.end_date) }
                .filter { it.distance == 0.0 }
                .sortedBy(PointOMT::distance)

        // Non-limited offers are split by whether more_offers is null, not by distance, so each
        // kept item lands in exactly one of the four groups and the output size equals uniq's
        // size.
        var notLtoDistanceValue = uniq.filter { isNullOrEmpty(it.end_date) }
                .filter { it.more_offers != null }
                .sortedBy(PointOMT::distance)

        var notLtoNoDistanceValue = uniq.filter { isNullOrEmpty(it.end_date) }
                .filter { it.more_offers == null }
                .sortedBy(PointOMT::distance)

        return ArrayList(ltoDistanceValue + ltoNoDistanceValue + notLtoDistanceValue + notLtoNoDistanceValue)

    }

    fun isLocationValid(locationInput: String): Boolean {
        // && binds tighter than ||: "Boston" passes, "Bo1" fails on the digit, "12345" passes as a
        // ZIP, "1234" fails.
        return locationInput.length >= 3 && !hasNumbers(locationInput) || isZipCode(locationInput) && locationInput.length >= 5
    }

    fun saveLocationInput(context: Context, locationInput: String) {
        // Only inputs not yet in recentLocations also update LocationProvider's latest address;
        // known inputs only change the stored current location.
        if (!isLocationExist(context, locationInput)) {
            if (isZipCode(locationInput)) {
                SharedStorage.getInstance(context).saveCurrentLocationPostal(locationInput)
                LocationProvider.getInstance(context).updateLatestAddressPostal(locationInput)
            } else {
                SharedStorage.getInstance(context).saveCurrentLocationCity(locationInput)
                LocationProvider.getInstance(context).updateLatestAddressCity(locationInput)
            }
        } else {
            if (isZipCode(locationInput))
                SharedStorage.getInstance(context).saveCurrentLocationPostal(locationInput)
            else
                SharedStorage.getInstance(context).saveCurrentLocationCity(locationInput)
        }
    }

    /**
     * Exact, case-sensitive match against a copy of the stored recent locations.
     */
    private fun isLocationExist(context: Context, locationInput: String) = ArrayList(SharedStorage.getInstance(context).recentLocations).contains(locationInput)

    fun isZipCode(locationInput: String): Boolean {
        // matches needs the whole string, so "12345" passes and "1234a" fails.
        val hasNumbers = "\\d{5}".toRegex().matches(locationInput)
        // Longer input passes only in ZIP+4 form, e.g. "12345-6789".
        return if (locationInput.length > 5) {
            "\\d{5}-\\d{4}".toRegex().matches(locationInput)
        } else {
            hasNumbers
        }
    }

    private fun hasNumbers(locationInput: String) = ".*\\d+.*".toRegex().matches(locationInput)

    fun linkifyHtml(html: String): String {
        return html.replace("(href=\")(?!https?:|ftp:|/|#)".toRegex(RegexOption.IGNORE_CASE), "href=\"http://")
    }

    fun call(context: Context, intent: Intent){
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The intent starts only with a ready SIM; otherwise a long toast is shown instead.
        if (tm.simState == TelephonyManager.SIM_STATE_READY) {
            ContextCompat.startActivity(context, intent, Bundle.EMPTY)
        } else {
            Toast.makeText(context, "Sorry, there is no telephony on your device.", Toast.LENGTH_LONG).show()
        }
    }
}
