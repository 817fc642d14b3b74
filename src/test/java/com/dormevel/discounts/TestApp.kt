package com.dormevel.discounts

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dormevel.discounts.screens.search.SearchBarBehaviorStrategy
import com.dormevel.discounts.utils.LocationProvider
import com.dormevel.discounts.utils.NetworkUtils
import com.dormevel.discounts.utils.SharedStorage
import com.dormevel.discounts.utils.SingletonHolder
import com.urbanairship.UAirship
import com.wealthfront.magellan.Screen
import com.wealthfront.magellan.support.SingleActivity
import android.support.v7.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.DiscountsServer

/**
 * Drives the app as its host does: the stand-in server, a fresh app state for each test, the
 * launch of MainActivity, the main looper, and what the screen shows.
 */
object TestApp {

    val server: DiscountsServer by lazy {
        DiscountsServer().start().also {
            System.setProperty("discounts.api.url", it.baseUrl)
            System.setProperty("discounts.home.url", it.homeUrl)
        }
    }

    /**
     * Robolectric keeps static state between tests of one run: the app's singletons hold the
     * previous test's context and navigator, so they are made anew.
     */
    private var requestsBefore = 0

    /** What escaped to the main thread's handler: on a device, a crash of the app. */
    val crashes: MutableList<Throwable> = mutableListOf()

    fun reset() {
        requestsBefore = server.requests.size
        crashes.clear()
        Looper.getMainLooper().thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        resetSingleton(SharedStorage, SharedStorage::class.java)
        resetSingleton(LocationProvider, LocationProvider::class.java)
        resetSingleton(SearchBarBehaviorStrategy, SearchBarBehaviorStrategy::class.java)
        SingleActivity::class.java.getDeclaredField("navigator").apply { isAccessible = true }.set(null, null)
        NetworkUtils::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(null, null)
        UAirship.shared().analytics.screens.clear()
        UAirship.shared().analytics.events.clear()
        UAirship.shared().pushManager.tags.clear()
    }

    private fun <T : Any> resetSingleton(holder: SingletonHolder<T, Context>, type: Class<T>) {
        val constructor = type.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        val fields = SingletonHolder::class.java
        fields.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        fields.getDeclaredField("creator").apply { isAccessible = true }.set(holder, { context: Context -> constructor.newInstance(context) })
    }

    fun storage(): SharedStorage = SharedStorage.getInstance(RuntimeEnvironment.getApplication())

    /** The lifecycle of the last launched activity. */
    lateinit var controller: ActivityController<MainActivity>

    /** Starts the app; with a location, as a user who has entered one before. */
    fun launch(location: String? = null): MainActivity {
        location?.let { storage().saveCurrentLocationCity(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        idle()
        return activity
    }

    /** Android's broadcast that Wi-Fi has connected, delivered to the screens' receivers. */
    fun wifiConnects() {
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs what is due on the main looper, with a frame's time for layout and drawing. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper until the condition holds, while requests and background work go on. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    /**
     * Waits until no request is open and the main looper has stayed empty for a while, so that no
     * late answer of this test reaches the next one.
     */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        val end = System.currentTimeMillis() + 10_000
        while (quiet < 10 && System.currentTimeMillis() < end) {
            quiet = if (server.busy || !looper.isIdle) 0 else quiet + 1
            idle()
            Thread.sleep(20)
        }
    }

    /** The requests of this test to the stand-in that hold all the parts. */
    fun requests(vararg parts: String) = server.requests.drop(requestsBefore).filter { r -> parts.all { r.contains(it) } }

    fun currentScreen(): Screen<*> = SingleActivity.getNavigator().currentScreen()

    /** The texts of the visible TextViews under the view, in layout order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val text = if (view is TextView) view.text.ifEmpty { view.hint ?: "" } else ""
        val own = if (text.isNotEmpty()) listOf(text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    fun screenTexts(activity: MainActivity): List<String> = texts(activity.findViewById(R.id.magellan_container))

    /** The row at the position, once the list has laid it out. */
    fun row(list: RecyclerView, position: Int): View {
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}

/** A fresh app state before each test, and a quiet one after it. */
class AppRule : ExternalResource() {
    override fun before() = TestApp.reset()

    override fun after() {
        TestApp.settle()
        assertEquals(emptyList<Throwable>(), TestApp.crashes)
    }
}
