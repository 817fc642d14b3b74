/*
 * Inflates the welcome layout and turns user actions into the screen's callbacks. Typed input,
 * from the continue button or the keyboard's Go key, goes through processLocationInput, which
 * saves a valid location or clears the field and reports an error. The current-location button
 * requests permission, then subscribes to the latest address with a spinner shown until a result
 * or error arrives. That subscription is handed to the screen to cancel later.
 */
package com.dormevel.discounts.screens.welcome

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.utils.LocationProvider
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.BaseScreenView

import kotlinx.android.synthetic.main.welcome_screen.view.*

import rx.Subscription

@SuppressLint("ViewConstructor")
class WelcomeScreenView(context: Context, subscriptionAccumulator: (subscription: Subscription) -> Unit,
                        nextScreenCallback: () -> Unit, errorScreenCallback: () -> Unit
                        ) : BaseScreenView<WelcomeScreen>(context) {
    init {
        inflate(context, R.layout.welcome_screen, this)
        continueButton.setOnClickListener {
            processLocationInput(nextScreenCallback, errorScreenCallback)
        }
        useCurrentLocation.setOnClickListener{
            if (context is MainActivity) {
                context.requestLocationPermission()
            }
            val subscription = LocationProvider.getInstance(context).latestAddress
                .doOnSubscribe {
                    progressBarLoadingSpinner.visibility = View.VISIBLE
                }
                .subscribe({ address ->
                    progressBarLoadingSpinner.visibility = View.GONE
                    nextScreenCallback()
                }, { e ->
                    progressBarLoadingSpinner.visibility = View.GONE
                    // A failed lookup shows this dialog instead of errorScreenCallback, which is
                    // kept for invalid typed input.
                    LocationProvider.getInstance(context).createUnableDetectLocationDialog().show()
                })
            subscriptionAccumulator(subscription)
        }
        locationEditText.setOnEditorActionListener(TextView.OnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                processLocationInput(nextScreenCallback, errorScreenCallback)
                // Returning true consumes the Go action; other actions return false and keep their
                // default handling.
                true
            } else {
                false
            }
        })
    }

    private fun processLocationInput(successCallback: () -> Unit, errorCallback: () -> Unit) {
        val locationInput = locationEditText.editableText.toString()
        if (Utils.isLocationValid(locationInput)) {
            Utils.saveLocationInput(context, locationInput)
            Utils.hideKeyboard(rootView, context)
            successCallback()
        } else {
            // An invalid entry is cleared before the error callback so the user starts again from
            // an empty field.
            locationEditText.setText("")
            errorCallback()
        }
    }

    /**
     * Called by the screen on a permission denial, hiding the spinner shown by the
     * current-location request.
     */
    fun onDenyLocationPermissionClick() {
        progressBarLoadingSpinner.visibility = View.GONE
    }
}
