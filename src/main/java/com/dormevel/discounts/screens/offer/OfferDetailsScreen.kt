/*
 * Shows one offer's details and turns the view's actions into navigation or system intents:
 * redeem, terms, privacy, map directions and phone dialing. The map and dial intents use the
 * context captured in createView.
 */
package com.dormevel.discounts.screens.offer

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.model.LegalsType
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.screens.legals.LegalsScreen
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.Screen
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class OfferDetailsScreen(val offer: PointOMT) : Screen<OfferDetailsScreenView>() {

    private lateinit var context: Context

    /**
     * Stores the context for later intents; reading the lateinit field throws if that happens
     * before createView.
     */
    override fun createView(context: Context) = OfferDetailsScreenView(context).also {
        this.context = context
    }

    override fun onShow(context: Context?) {
        super.onShow(context)

        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarVisibility(false)
        }
        fillDetails()
    }

    private fun fillDetails() {
        // Binding is posted to the UI thread through doAsync, and view is read with a safe call
        // because it may be null by the time the block runs.
        doAsync {
            uiThread {
                view?.bindDetails(context, offer)
            }
        }
    }

    fun redeemOffer() {
        navigator.goTo(RedeemOfferScreen(offer))
    }

    fun loadTermsOfService() {
        navigator.goTo(LegalsScreen(LegalsType.TERMS))
    }

    fun loadPrivacyPolicy() {
        navigator.goTo(LegalsScreen(LegalsType.PRIVACY))
    }

    fun loadLocation(innerOffer: PointOMT) {
        // Builds a URI such as geo:40.7,-74.0?q= followed by the encoded address. Locale.ENGLISH
        // keeps the decimal point from turning into a comma in other locales, and a null location
        // throws.
        val uri = String.format(Locale.ENGLISH, "geo:%s,%s?q=%s", innerOffer.location!!.lat, innerOffer.location.lon, Uri.encode(innerOffer.address_1))
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    fun callForOffer(phoneNumber: String) {
        val uri = "tel:$phoneNumber"
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse(uri)
        Utils.call(context, intent)
    }
}
