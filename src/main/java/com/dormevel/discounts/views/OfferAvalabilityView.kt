/*
 * A badge that shows whether an offer is online only or how far away it is. Each setter shows the
 * circle image and writes the status label, while clear hides the image and empties the label.
 * Only setOnlineState sets the online flag. Neither setDistanceState nor clear resets it, so once
 * set, isOnline returns true for the life of the view.
 */
package com.dormevel.discounts.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dormevel.discounts.R

class OfferAvalabilityView : FrameLayout {
    private var isOnline = false
    private var locationAddress: String = ""

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        LayoutInflater.from(context).inflate(R.layout.offer_avalability_view_layout, this, true)
    }

    fun setOnlineState() {
        (findViewById(R.id.circleView) as ImageView).visibility = View.VISIBLE
        (findViewById(R.id.statusLabel) as TextView).setText(R.string.online_only)
        isOnline = true
    }

    fun setDistanceState(distance: String) {
        (findViewById(R.id.circleView) as ImageView).visibility = View.VISIBLE
        (findViewById(R.id.statusLabel) as TextView).text = String.format("%.1f \nmiles", distance.toDouble())
    }

    fun isOnline(): Boolean {
        return isOnline
    }

    fun clear() {
        (findViewById(R.id.circleView) as ImageView).visibility = View.GONE
        (findViewById(R.id.statusLabel) as TextView).text = ""
    }

}
