package com.dormevel.discounts.views

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * A TextView whose width shrinks to its widest line, so a wrapped text leaves no empty space
 * beside it.
 */
class WrapWidthTextView : AppCompatTextView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val layout = layout ?: return
        val widestLine = (0 until layout.lineCount).map { layout.getLineWidth(it) }.max() ?: return
        val width = Math.ceil(widestLine.toDouble()).toInt() + compoundPaddingLeft + compoundPaddingRight
        if (width < measuredWidth) {
            setMeasuredDimension(width, measuredHeight)
        }
    }
}
