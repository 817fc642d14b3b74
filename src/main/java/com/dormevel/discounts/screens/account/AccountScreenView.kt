/*
 * Builds the account screen's view: it inflates its layout, writes a version label once at
 * construction, and lets the owning screen attach an adapter for a vertical, divided list.
 * clearSelection passes through to that adapter, so it only works after setupAdapter has run.
 */
package com.dormevel.discounts.screens.account

import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager

import com.dormevel.discounts.R
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.account_screen.view.*

class AccountScreenView(context: Context) : BaseScreenView<AccountScreen>(context) {

    // Set only by setupAdapter; calling clearSelection before then throws
    // UninitializedPropertyAccessException.
    private lateinit var accountAdapter: AccountAdapter

    init {
        // The layout must be attached to this view before initUI, because initUI reaches its child
        // views through the synthetic properties.
        inflate(context, R.layout.account_screen, this)
        initUI()
    }

    fun setupAdapter(accountAdapter: AccountAdapter) {
        this.accountAdapter = accountAdapter

        accountRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        accountRecyclerView.adapter = accountAdapter

        // Each call adds another decoration, so calling setupAdapter twice draws doubled dividers.
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        accountRecyclerView.addItemDecoration(dividerItemDecoration)
    }

    fun clearSelection() {
        accountAdapter.clearSelection()
    }

    private fun initUI() {
        val versionSuffix = if ("production" != "production") "- production" else ""
        accountVersionLabel.text = "Version 4.4(40028)$versionSuffix"
    }
}
