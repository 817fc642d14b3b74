// Stand-in for SingleActivity of com.wealthfront:magellan-support, which no registry here serves:
// an activity that owns the app's one Navigator and passes its lifecycle and back presses on to it.
package com.wealthfront.magellan.support

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.wealthfront.magellan.Navigator

abstract class SingleActivity : AppCompatActivity() {

    companion object {
        private var navigator: Navigator? = null

        @JvmStatic
        fun getNavigator(): Navigator = navigator!!
    }

    protected abstract fun createNavigator(): Navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (navigator == null) {
            navigator = createNavigator()
        }
    }

    // The layout with the Navigator's container is set in the subclass's onCreate, so the
    // Navigator attaches after it.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getNavigator().onCreate(this, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        getNavigator().onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        getNavigator().onResume(this)
    }

    override fun onPause() {
        getNavigator().onPause(this)
        super.onPause()
    }

    override fun onDestroy() {
        getNavigator().onDestroy(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (!getNavigator().handleBack()) {
            super.onBackPressed()
        }
    }
}
