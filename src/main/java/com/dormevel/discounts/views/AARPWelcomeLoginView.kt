/*
 * Inflates the welcome login layout into itself and lets the host attach handlers to its login and
 * register buttons. The buttons do nothing until bindButtons is called.
 */
package com.dormevel.discounts.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.dormevel.discounts.R

class AARPWelcomeLoginView : LinearLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        LayoutInflater.from(context).inflate(R.layout.aarp_welcome_login_layout, this, true)
    }

    /**
     * The view only wires the caller's two listeners to the buttons, and calling it again replaces
     * the earlier listeners.
     */
    fun bindButtons(loginClickListener: OnClickListener, registerClickListener: OnClickListener) {
        (findViewById(R.id.loginButton) as TextView).setOnClickListener(loginClickListener)
        (findViewById(R.id.registerButton) as TextView).setOnClickListener(registerClickListener)
    }
}
