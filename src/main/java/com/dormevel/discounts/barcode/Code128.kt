package com.dormevel.discounts.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer

/**
 * Draws the Code 128 barcode of its data; ZXing does the encoding.
 */
class Code128(context: Context) {

    private var data = ""

    fun setData(data: String) {
        this.data = data
    }

    // The bitmap is at least width by height; a barcode that needs more width gets it.
    fun getBitmap(width: Int, height: Int): Bitmap {
        val matrix = Code128Writer().encode(data, BarcodeFormat.CODE_128, width, height)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
