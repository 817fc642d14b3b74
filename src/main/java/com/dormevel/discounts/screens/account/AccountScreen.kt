/*
 * Shows a screen that lists every Account enum value as a tappable row and acts on the tapped one.
 * Each time the screen is shown, it shows the action bar with the title, selects bottom item 3 and
 * builds a new adapter, and each time it resumes it clears the highlighted row. A tap goes through
 * the adapter to loadSetting: the privacy policy row opens LegalsScreen, the renew row opens the
 * dialer, and any other row does nothing. Back replaces the whole stack with a new root screen.
 */
package com.dormevel.discounts.screens.account

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog

import com.dormevel.discounts.MainActivity
import com.dormevel.discounts.R
import com.dormevel.discounts.model.Account
import com.dormevel.discounts.model.LegalsType
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.screens.legals.LegalsScreen
import com.dormevel.discounts.utils.SharedStorage
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.NavigationType
import com.wealthfront.magellan.Screen

class AccountScreen : Screen<AccountScreenView>() {

    /**
     * Set only in createView; the dialog and dial code dereference it with !!, so they must run
     * after the view exists.
     */
    var context: Context? = null

    override fun createView(context: Context): AccountScreenView {
        this.context = context
        return AccountScreenView(context)
    }

    override fun getTitle(context: Context?): String {
        // Throws if given a null context.
        return context!!.getString(R.string.account)
    }


    override fun onShow(context: Context?) {
        super.onShow(context)
        // Hosts other than MainActivity skip the action bar and bottom navigation updates.
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarVisibility(true,getTitle(context))
            (activity as MainActivity).selectBottomItem(3)
        }
        // A new adapter on each show starts with no row selected.
        initAccountItems()
    }

    override fun onResume(context: Context?) {
        super.onResume(context)
        // Removes the highlight left on the last tapped row, for example after coming back from
        // LegalsScreen.
        clearSelection()
    }

    override fun handleBack(): Boolean {
        navigator.navigate({ screens ->
            run {
                // Either branch clears the stack first, so back never returns to earlier screens,
                // only to a fresh FeaturedScreen or BrowseScreen.
                if (screens.last is FeaturedScreen) {
                    screens.clear()
                    screens.add(FeaturedScreen())
                } else {
                    screens.clear()
                    screens.add(BrowseScreen())
                }
            }
        }, NavigationType.GO)
        return true
    }

    private fun initAccountItems() {
        val userSettings: ArrayList<Account> =
            Account.values().toCollection(ArrayList())
        // Each row tap hands its Account to loadSetting after the adapter moves the highlight.
        val accountAdapter = AccountAdapter(userSettings, { it: Account -> loadSetting(it) })
        view.setupAdapter(accountAdapter)
    }

    internal fun clearSelection(){
        view.clearSelection()
    }

    /**
     * User setting item click
     */
    private fun loadSetting(account: Account) {
        when (account) {
            Account.PRIVACY_POLICY -> navigator.goTo(LegalsScreen(legalsType = LegalsType.PRIVACY))
            Account.RENEW_MEMBERSHIP -> callForRenew()
            else -> {}
        }
    }

    /**
     * Log out dialog
     */
    private fun logout() {
        AlertDialog.Builder(context!!)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_msg)
                .setPositiveButton(R.string.logout_title, { dialog: DialogInterface, _: Int ->
                    SharedStorage.getInstance(context!!).clearAAARPMember()
                    // Rebuilding the adapter after the stored member is cleared also drops the
                    // selection.
                    initAccountItems()
                })
                .setCancelable(false)
                .setNegativeButton(R.string.ua_cancel, { dialog: DialogInterface, _: Int ->
                    clearSelection()
                })
                .setOnCancelListener (object : DialogInterface.OnCancelListener{
                    override fun onCancel(dialog: DialogInterface?) {
                        DialogInterface.OnCancelListener { clearSelection() }
                    }
                })
                .create()
                .show()
    }

    /**
     * Opens the dialer with the membership renewal number
     */
    private fun callForRenew() {
        val callIntent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to press
        // call.
        callIntent.data = Uri.parse("tel:15555550123")
        Utils.call(context!!, callIntent)

    }

}
