/*
 * Checks for a connected network before a load. When there is none, it shows a no-connection
 * dialog and returns false.
 */
package com.dormevel.discounts.utils

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import com.dormevel.discounts.R

object NetworkUtils {

    /**
     * This holds the last dialog shown, kept in a process-wide object.
     */
    private var dialog: Dialog? = null

    /**
     * True when the device has a connected network; otherwise the no-connection dialog is shown,
     * once while it stays open.
     */
    fun checkConnectionWithDialog(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isConnected == true) {
            return true
        }
        // A new dialog is built only when none is open. Repeated offline checks while one is
        // showing therefore don't stack dialogs.
        if (dialog?.isShowing != true) {
            dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.no_connection_title)
                    .setMessage(R.string.no_connection_msg)
                    .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()
        }
        return false
    }
}
