/*
 * A FrameLayout that inflates the redeem-by-phone layout and shows the phone number given to
 * bindData.
 */
package com.dormevel.discounts.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.dormevel.discounts.R

/**
 * The "redeem by phone" button; it shows the number it is bound to.
 */
class RedeemByPhoneView : FrameLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Every constructor runs this, and the layout is attached straight into this frame.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.redeem_by_phone_view_layout, this, true)
    }

    /**
     * The text view is looked up again on each call. The view needs no state besides the inflated
     * layout.
     */
    fun bindData(phoneNumber: String) {
        findViewById<TextView>(R.id.redeemPhoneNumber).text = phoneNumber
    }
}
