/*
 * Inflates the display-my-card layout into itself when it is built, and offers no binding methods
 * of its own.
 */
package com.dormevel.discounts.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.dormevel.discounts.R

class DisplayMyCardView : FrameLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // Every constructor runs this block, so the layout is attached whether the view is made
        // from XML or in code.
        LayoutInflater.from(context).inflate(R.layout.display_my_card_view_layout, this, true)
    }
}
