/*
 * Shows one location of an offer. bindDetails stores the location and fills the distance, merchant
 * title, address, phone and city line, skipping any field that is null. The two listener setters
 * pass the stored location or phone number to callbacks from the caller when the direction or
 * phone view is tapped. bindDetails must run before a direction tap, because reading the lateinit
 * location before it is set throws.
 */
package com.dormevel.discounts.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dormevel.discounts.R
import com.dormevel.discounts.model.PointOMT
import java.text.DecimalFormat

class InnerOfferView : LinearLayout {

    private lateinit var location: PointOMT
    private var locationAddress: String = ""
    /**
     * This stays empty when the phone is null or the text "null", so a phone tap then passes an
     * empty string.
     */
    private var phoneNumber: String = ""

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        LayoutInflater.from(context).inflate(R.layout.inner_offer_details_layout, this, true)
    }

    fun bindDetails(location: PointOMT) {
        this.location = location
        (findViewById(R.id.distance) as TextView).text = DecimalFormat("#.#").format(location.distance.toFloat()) + " miles"

        location.merchant?.let {
            val title = findViewById(R.id.merchantTitle) as TextView
            // The merchant text is parsed as HTML, so any markup or entities in it render as
            // styled text rather than as raw characters.
            title.text = Html.fromHtml(it)
        }

        location.address_1?.let {
            val address = findViewById(R.id.address) as TextView
            address.text = it
            locationAddress = it
        }

        location.phone?.let {
            // the phone may arrive as the literal text "null"
            if (it != "null") {
                val phone = findViewById(R.id.phone) as TextView
                phone.text = it
                phoneNumber = it
            }
        }

        location.city?.let {
            location.state?.let {
                location.zip_code?.let {
                    val cityAndZip = findViewById(R.id.cityAndZip) as TextView
                    // This line is written only when city, state and zip are all non-null: city
                    // "A", state "B" and zip "1" give "A, B 1". Otherwise the view keeps its
                    // layout text.
                    cityAndZip.text = location.city + ", " + location.state + " " + location.zip_code
                }
            }
        }
    }

    fun setDirectionOnClickListener(clickListener: (location: PointOMT) -> Unit) {
        (findViewById(R.id.direction) as FrameLayout).setOnClickListener {
            // The location is read when the view is tapped, so the callback gets whatever
            // bindDetails stored last.
            clickListener(location)
        }
    }

    fun setPhoneClickListener(clickListener: (phoneNumber: String) -> Unit) {
        val phoneTextView = findViewById(R.id.phone) as TextView
        phoneTextView.setOnClickListener({
            // phoneNumber is read when the view is tapped, not when the listener is set.
            clickListener(phoneNumber)
        })
    }
}
