/*
 * The single activity hosts the Magellan screens, the toolbar with its search view, and a four-tab
 * bottom bar, and it passes device location on to LocationProvider. The root screen depends on
 * whether a current location is stored. onCreate binds the views before it initialises the API
 * clients and the search strategy, and before it fills the bar. After that, screens call the
 * public setters to show or hide the bars, set the search hint and mark a tab. For location, a
 * screen calls requestLocationPermission. A grant starts network-provider updates, and each fix
 * goes to LocationProvider. A denial records whether Android will ask again and then tells
 * LocationProvider's listeners.
 */
package com.dormevel.discounts

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.dormevel.discounts.api.AarpApiClient
import com.dormevel.discounts.api.HomeAarpApiClient
import com.dormevel.discounts.model.LegalsType
import com.dormevel.discounts.screens.account.AccountScreen
import com.dormevel.discounts.screens.browse.BrowseScreen
import com.dormevel.discounts.screens.featured.FeaturedScreen
import com.dormevel.discounts.screens.legals.LegalsScreen
import com.dormevel.discounts.screens.search.SearchBarBehaviorStrategy
import com.dormevel.discounts.screens.welcome.WelcomeScreen
import com.dormevel.discounts.utils.LocationProvider
import com.dormevel.discounts.utils.SharedStorage
import com.wealthfront.magellan.HistoryRewriter
import com.wealthfront.magellan.NavigationType
import com.wealthfront.magellan.Navigator
import com.wealthfront.magellan.support.SingleActivity

class MainActivity : SingleActivity(), LocationListener {

    /**
     * The request code that onRequestPermissionsResult matches; results carrying any other code
     * are passed over.
     */
    private val LOCATION_PERMISSION_REQUEST = 1

    private lateinit var searchView: SearchView
    private lateinit var navigation: AHBottomNavigation

    /**
     * The root is chosen from storage: FeaturedScreen when a current location is saved, otherwise
     * WelcomeScreen.
     */
    override fun createNavigator(): Navigator = Navigator.withRoot(
            if (SharedStorage.getInstance(this).isCurrentLocationExists) FeaturedScreen() else WelcomeScreen()
    ).build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        searchView = findViewById(R.id.searchView)
        // A restored query would reach the search listeners as typing before any screen shows.
        searchView.isSaveFromParentEnabled = false
        navigation = findViewById(R.id.navigation)

        // Both API clients and the search strategy are set up here, before any screen can send a
        // request or read the search view.
        AarpApiClient.getInstance(this).init()
        HomeAarpApiClient.getInstance(this).init()
        SearchBarBehaviorStrategy.getInstance(this).apply {
            setSearchView(searchView)
            currentSearchStrategy = SearchBarBehaviorStrategy.Strategy.DEFAULT
        }
        initBottomNavigation()
    }

    /**
     * The tab order is Featured, Browse, Card, Account. The listener's positions 0 to 3 and
     * selectBottomItem's index follow this order.
     */
    private fun initBottomNavigation() {
        navigation.addItem(AHBottomNavigationItem(getString(R.string.title_featured), R.drawable.ic_nav_featured))
        navigation.addItem(AHBottomNavigationItem(getString(R.string.title_browse), R.drawable.ic_nav_browse))
        navigation.addItem(AHBottomNavigationItem(getString(R.string.title_account), R.drawable.ic_nav_card))
        navigation.addItem(AHBottomNavigationItem(getString(R.string.account), R.drawable.ic_nav_account))
        navigation.setOnTabSelectedListener { position, _ ->
            // Featured and Browse select their own tab when shown; that selection opens nothing.
            val navigator = getNavigator()
            // For positions 0 and 1 the result is null when that screen is already current, so
            // nothing is opened. Position 2 always builds a new card LegalsScreen, and every other
            // position builds an AccountScreen.
            val screen = when (position) {
                0 -> if (navigator.currentScreen() !is FeaturedScreen) FeaturedScreen() else null
                1 -> if (navigator.currentScreen() !is BrowseScreen) BrowseScreen() else null
                2 -> LegalsScreen(LegalsType.CARD)
                else -> AccountScreen()
            }
            // Featured and Browse are roots; Card and Account open above the root, where back leads.
            screen?.let {
                // In the history deque, last is the bottom entry, which is the root. For example,
                // [Offer, Browse, Featured] becomes [Card, Featured] after tapping Card, and
                // becomes [Browse] after tapping Browse.
                navigator.navigate(HistoryRewriter { history ->
                    val root = history.last
                    history.clear()
                    if (position >= 2) history.add(root)
                    history.push(it)
                }, NavigationType.GO)
            }
            // Returning true lets the bar mark the tapped tab as selected.
            true
        }
    }

    /**
     * A title, when given, takes the place of the search view.
     */
    fun setActionBarVisibility(visible: Boolean, title: String? = null) {
        // Whether the bar shows is independent of the title. A null title hides the title text and
        // brings the search view back.
        supportActionBar?.apply {
            if (visible) show() else hide()
            setDisplayShowTitleEnabled(title != null)
            this.title = title
        }
        searchView.visibility = if (title == null) View.VISIBLE else View.GONE
    }

    fun setBottomBarVisibility(visible: Boolean) {
        navigation.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun selectBottomItem(index: Int) {
        // The false argument moves the highlight without calling the tab listener, so nothing is
        // navigated.
        navigation.setCurrentItem(index, false)
    }

    fun clearSearchRequest() {
        // The query is cleared with submit set to false, so no empty search is sent. Clearing
        // focus drops the keyboard focus from the field.
        searchView.setQuery("", false)
        searchView.clearFocus()
    }

    fun setSearchHint(hint: String) {
        searchView.queryHint = hint
    }

    fun requestLocationPermission() {
        // When permission is already granted, updates start at once. Otherwise the system asks the
        // user, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != LOCATION_PERMISSION_REQUEST) return
        // An empty grantResults, as when the request is cancelled, makes firstOrNull null and so
        // counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates()
        } else {
            // Without a rationale to show, the user chose not to be asked again.
            SharedStorage.getInstance(this).saveNeverAskLocationPermissionState(
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            LocationProvider.getInstance(this).onLocationPermissionDenied()
        }
    }

    /**
     * Both callers reach this only after the fine-location permission is granted. Updates come
     * from the network provider at most every 60 000 ms and every 1 000 m.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60_000L, 1_000f, this)
    }

    /**
     * Screens call this to stop the updates this activity gets as LocationListener.
     */
    fun removeLocationUpdates() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    }

    /**
     * Each fix is handed to LocationProvider, which geocodes it, saves it and emits it.
     */
    override fun onLocationChanged(location: Location) {
        LocationProvider.getInstance(this).updateCurrentLocation(location)
    }
}
