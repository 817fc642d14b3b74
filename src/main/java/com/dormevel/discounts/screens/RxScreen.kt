package com.dormevel.discounts.screens

import android.content.Context
import android.view.ViewGroup
import com.wealthfront.magellan.Screen
import com.wealthfront.magellan.ScreenView
import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * A screen whose subscriptions end when it hides, so no response reaches a view that is gone.
 */
abstract class RxScreen<V> : Screen<V>() where V : ViewGroup, V : ScreenView<*> {

    private val subscriptions = CompositeSubscription()

    fun autoUnsubscribe(subscription: Subscription?) {
        subscription?.let { subscriptions.add(it) }
    }

    override fun onHide(context: Context?) {
        super.onHide(context)
        subscriptions.clear()
    }
}
