/*
 * Parcelable holder for a member's name, number and validity strings, so it can be passed between
 * Android components.
 */
package com.dormevel.discounts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AARPData(
    val firstName: String,
    val lastName: String,
    val number: String,
    val validThru: String,
    val validSince: String
) : Parcelable
