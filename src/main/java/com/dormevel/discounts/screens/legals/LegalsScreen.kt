/*
 * A Magellan screen that shows either a legal document or a partner site, chosen by legalsType. On
 * show it sets the action bar title from getTitle and asks the view to load the matching content.
 * For a partner visit it hides the action bar and loads url, which defaults to empty and is read
 * only for that type.
 */
package com.dormevel.discounts.screens.legals

import android.content.Context
import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.model.LegalsType
import com.wealthfront.magellan.Screen

class LegalsScreen(private val legalsType : LegalsType, private val url : String = ""): Screen<LegalsScreenView>() {
    override fun createView(context: Context?): LegalsScreenView {
        return LegalsScreenView(context!!)
    }

    override fun onShow(context: Context?) {
        super.onShow(context)
        val activity = activity
        if (activity is MainActivity) {
            activity.setActionBarVisibility(true, getTitle(context))
        }

        when(legalsType) {
            LegalsType.TERMS -> view.loadTerms()
            LegalsType.PRIVACY ->  view.loadPrivacy()
            LegalsType.CARD -> view.loadCard()
            // The bar was just shown above; it is hidden again here for partner visits.
            LegalsType.PARTNER_VISIT -> {
                (activity as MainActivity).setActionBarVisibility(false, getTitle(context))
                view.loadPartnerSite(url)
            }
        }
    }

    override fun getTitle(context: Context?) : String {
        return when(legalsType) {
            LegalsType.TERMS -> activity.getString(R.string.terms_of_service)
            LegalsType.PRIVACY ->  activity.getString(R.string.privacy_policy)
            LegalsType.CARD -> activity.getString(R.string.title_account)
            // A single space stands in for the title, since the bar is hidden for this type.
            LegalsType.PARTNER_VISIT -> " "
        }
    }
}
