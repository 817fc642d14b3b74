/*
 * Account menu entries, each pairing a display title with its drawable icon.
 */
package com.dormevel.discounts.model

import com.dormevel.discounts.R

enum class Account(val title: String, val iconResId: Int) {
    RENEW_MEMBERSHIP("Renew AARP Membership", R.drawable.renew_membership_icon),
PRIVACY_POLICY("Privacy Policy",R.drawable.privacy_icon)
}
