/*
 * Shows a membership card from one inflated layout that holds a card container and an error
 * container. bindData fills the card with the member's name, number, validity date and a barcode
 * bitmap made by Code128. showErrorView shows the error container instead, with a button that
 * dials support. Each of the two methods sets the visibility of both containers, so whichever runs
 * last decides what is shown.
 */
package com.dormevel.discounts.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dormevel.discounts.R
import com.dormevel.discounts.barcode.Code128
import com.dormevel.discounts.model.AARPData
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.Utils

class AARPCardView : FrameLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // Passing true attaches the layout's views under this frame, which lets the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.aarp_card_layout, this, true)
    }

    @SuppressLint("SetTextI18n")
    fun bindData(data: AARPData) {
        (findViewById(R.id.errorDataContainer) as RelativeLayout).visibility = View.GONE
        (findViewById(R.id.cardDataContainer) as RelativeLayout).visibility = View.VISIBLE
        (findViewById(R.id.membershipName) as TextView).text = data.firstName + " " + data.lastName
        (findViewById(R.id.membershipNumber) as TextView).text = data.number
        (findViewById(R.id.validThru) as TextView).text = data.validThru

        drawBarcode(data)
    }

    fun showErrorView() {
        (findViewById(R.id.callSupportBtn) as TextView).setOnClickListener {
            callSupport()
        }
        (findViewById(R.id.errorDataContainer) as RelativeLayout).visibility = View.VISIBLE
        (findViewById(R.id.cardDataContainer) as RelativeLayout).visibility = View.GONE
    }

    private fun drawBarcode(data: AARPData) {
        val prefix = "000604920"
        // The payload is the fixed prefix followed by the membership number exactly as given, with
        // no separator or padding.
        val barcodeInfo = prefix + data.number
        // The bitmap is always rendered at 640 by 200, whatever size the ImageView has.
        val bitmap = Code128(context).apply { this.setData(barcodeInfo) }.getBitmap(640, 200)
        (findViewById(R.id.barcode) as ImageView).setImageBitmap(bitmap)
    }

    private fun callSupport() {
        // The analytics event is sent first, and only then is the dial intent passed to
        // Utils.call.
        AARPAnalyticsWrapper.getInstance().sendSupportCallEvent()
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        val intent = Intent(Intent.ACTION_DIAL).apply { this.data = Uri.parse("tel:18005550100") }
        Utils.call(context, intent)
    }
}
