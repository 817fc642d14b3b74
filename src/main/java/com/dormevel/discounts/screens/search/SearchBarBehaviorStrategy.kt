/*
 * Routes the query and focus events of one Android SearchView to one of two behaviors, picked
 * through a singleton built from a Context. Both behaviors receive the same view through
 * setSearchView. Only the behavior for the current strategy becomes the view's listener, and only
 * when the strategy is assigned. The default behavior fetches suggestions while the user types and
 * moves the Magellan navigator between category, suggestion and result screens. The location
 * behavior checks a typed location, saves it and goes back. setSearchView must come before
 * currentSearchStrategy is assigned, because the setter reads the view back from the behaviors.
 */
package com.dormevel.discounts.screens.search

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.support.v7.widget.SearchView
import android.view.View

import com.dormevel.discounts.R
import com.dormevel.discounts.api.AarpApi
import com.dormevel.discounts.api.AarpApiClient
import com.dormevel.discounts.screens.location.LocationScreen
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.LocationProvider
import com.dormevel.discounts.utils.SharedStorage
import com.dormevel.discounts.utils.SingletonHolder
import com.dormevel.discounts.utils.Utils
import com.wealthfront.magellan.Navigator
import com.wealthfront.magellan.support.SingleActivity

import java.util.concurrent.TimeUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The constructor is private, so instances come only through the companion, which passes its
 * Context argument to it.
 */
class SearchBarBehaviorStrategy private constructor(context: Context) {

    companion object : SingletonHolder<SearchBarBehaviorStrategy, Context>({
        SearchBarBehaviorStrategy(it)
    })

    enum class Strategy {
        DEFAULT,
        LOCATION
    }

    /**
     * Starts at DEFAULT; the public property below exposes this value as nullable.
     */
    private var currentSearchBarStrategy = Strategy.DEFAULT

    private val defaultSearchOperation: ISearchViewOperation

    private val locationSearchOperation: ISearchViewOperation

    /**
     * The navigator is fetched once here, so both behaviors keep it for the singleton's lifetime.
     * The context is later cast to Activity, so it must be one.
     */
    init {
        val navigator = SingleActivity.getNavigator()
        defaultSearchOperation = DefaultSearchBarBehavior(context, navigator)
        locationSearchOperation = LocationSearchBarBehavior(context, navigator)
    }

    var currentSearchStrategy: Strategy?
        get() = currentSearchBarStrategy
        set(searchStrategy) {
        // The view is read before the strategy changes; after setSearchView, every behavior holds
        // the same view. Assigning null only detaches the listeners and keeps the stored strategy,
        // so after null while LOCATION the getter still returns LOCATION.
        val searchView = getOperationForCurrentStrategy().getSearchView()
        if (searchStrategy != null) {
            this.currentSearchBarStrategy = searchStrategy
            searchView?.apply {
                setOnQueryTextFocusChangeListener(getOperationForCurrentStrategy())
                setOnQueryTextListener(getOperationForCurrentStrategy())
            }
        } else {
            searchView?.apply {
                setOnQueryTextFocusChangeListener(null)
                setOnQueryTextListener(null)
            }
        }
    }

    /**
     * Only stores the view in every behavior so a later strategy switch can find it; no listeners
     * are attached here.
     */
    fun setSearchView(searchView: SearchView?) {
        Strategy.values().forEach {
            getOperationForStrategy(it).apply {
                setSearchView(searchView)
            }
        }
    }

    private fun getOperationForCurrentStrategy() = when (currentSearchBarStrategy) {
        Strategy.DEFAULT  -> defaultSearchOperation
        Strategy.LOCATION -> locationSearchOperation
    }

    /**
     * Both when expressions cover every enum constant, so a new constant needs a branch in each.
     */
    private fun getOperationForStrategy(strategy: Strategy) = when (strategy) {
        Strategy.DEFAULT  -> defaultSearchOperation
        Strategy.LOCATION -> locationSearchOperation
    }


    class DefaultSearchBarBehavior(private val appContext: Context,
                                   private val appNavigator: Navigator): ISearchViewOperation {

        private var appSearchView: SearchView? = null

        /**
         * Holds the text of a picked suggestion so the change event that setQuery fires for it
         * skips the lookup once.
         */
        private var currentSuggestion: String? = null

        /**
         * Kept so that a newer lookup can cancel the pending one.
         */
        private var suggestionSubscription: Subscription? = null

        override fun setSearchView(searchView: SearchView?) {
            appSearchView = searchView
        }

        override fun getSearchView(): SearchView? {
            return appSearchView
        }

        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if(hasFocus && appSearchView != null) {
                // Regaining focus reruns the lookup for whatever text is already in the view.
                checkSearchTermForSuggestion(appSearchView!!.query.toString())
            }
        }

        override fun onQueryTextSubmit(query: String?): Boolean {
            // Only queries of three or more characters pass: "ab" shows the too-short dialog,
            // "abc" opens the result list.
            if (query != null && query.isNotEmpty() && query.length > 2) {
                appSearchView!!.clearFocus()
                appNavigator.goTo(SearchResultListScreen(query))
                AARPAnalyticsWrapper.getInstance().sendSearchEvent(query)
            } else {
                // The dialog is skipped while the activity is finishing.
                if (!(appContext as Activity).isFinishing) {
                    AlertDialog.Builder(appContext)
                        .setTitle(R.string.search)
                        .setMessage(R.string.too_short_query_msg)
                        .setPositiveButton(android.R.string.ok, { dialog, which ->

                        })
                        .create()
                        .show()
                }
            }
            // Returning false leaves the SearchView free to run its own default submit action.
            return false
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // Text just set from a picked suggestion is not looked up again
            if (currentSuggestion == null || currentSuggestion != newText) {
                // A null newText would throw here.
                checkSearchTermForSuggestion(newText!!)
            } else {
                // Clearing the marker means the same text typed again later is looked up normally.
                currentSuggestion = null
            }
            return false
        }


        private fun checkSearchTermForSuggestion(searchTerm: String) {
            // Any screen outside the search flow is first replaced by the category list, before
            // the term length is checked.
            if (appNavigator.currentScreen() !is SearchCategoryListScreen
                && appNavigator.currentScreen() !is SearchResultListScreen
                && appNavigator.currentScreen() !is LocationScreen
                && appNavigator.currentScreen() !is SearchSuggestionListScreen) {
                appNavigator.goTo(SearchCategoryListScreen())
            }
            if (searchTerm.isNotEmpty() && searchTerm.length > 2) {
                // When this returns null, no request is made.
                val aarpApi: AarpApi? = AarpApiClient.getInstance(appContext)
                    .getConnectionCheckApiClient(appContext)
                aarpApi?.apply {
                    // A newer term cancels the request for the older one.
                    suggestionSubscription?.unsubscribe()
                    // Location fields are read at request time. The request runs on the IO thread
                    // and its result is delivered on the main thread. Errors, including the
                    // 30-second timeout, go to the empty handler, so nothing is shown.
                    suggestionSubscription = getSuggestions(
                        SharedStorage.getInstance(appContext).zipCode,
                        SharedStorage.getInstance(appContext).latitude,
                        SharedStorage.getInstance(appContext).longtitude,
                        searchTerm)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(30, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            val stringList: MutableList<String> = mutableListOf()
                            result.forEach {
                                stringList.add(it.value)
                            }
                            // A suggestion screen already on top is updated in place instead of
                            // pushing another one.
                            if (appNavigator.currentScreen() is SearchSuggestionListScreen) {
                                (appNavigator.currentScreen() as SearchSuggestionListScreen).updateSuggestionList(searchTerm, stringList)
                            } else {
                                val suggestionListScreen = SearchSuggestionListScreen { newQuery ->
                                    if (appSearchView != null) {
                                        // The marker is set before setQuery, because setQuery
                                        // fires onQueryTextChange with this same text. The submit
                                        // flag true then runs onQueryTextSubmit.
                                        currentSuggestion = newQuery
                                        appSearchView!!.setQuery(newQuery, true)
                                        appSearchView!!.clearFocus()
                                    }
                                }
                                appNavigator.goTo(suggestionListScreen)
                                // The list is filled only after the screen has been shown.
                                suggestionListScreen.updateSuggestionList(searchTerm, stringList)
                            }
                        }) {}
                }
            } else if (appNavigator.currentScreen() !is SearchCategoryListScreen
                && appNavigator.currentScreen() !is LocationScreen) {
                // A term shorter than three characters returns to the category list, unless that
                // list or the location screen is already showing.
                appNavigator.goTo(SearchCategoryListScreen())
            }
        }

    }


    class LocationSearchBarBehavior(private val appContext: Context,
                                    private val appNavigator: Navigator): ISearchViewOperation {

        private var appSearchView: SearchView? = null


        override fun setSearchView(searchView: SearchView?) {
            appSearchView = searchView
        }

        override fun getSearchView(): SearchView? {
            return appSearchView
        }

        /**
         * Focus changes are ignored for location input.
         */
        override fun onFocusChange(view: View?, hasFocus: Boolean) {

        }

        override fun onQueryTextSubmit(query: String?): Boolean {
            // A null query is checked and saved as an empty string.
            if (Utils.isLocationValid(query ?: "")) {
                Utils.saveLocationInput(appContext, query ?: "")
                if (appSearchView != null) {
                    // The text is cleared with submit false, so no second submit is triggered.
                    appSearchView!!.setQuery("", false)
                    appSearchView!!.clearFocus()

                }
                // The flag is stored before going back, so the previous screen can read it.
                SharedStorage.getInstance(appContext).isUpdateLocationDialogShouldBeShown = true
                appNavigator.goBack()
            } else {
                if (!(appContext as Activity).isFinishing) {
                    LocationProvider.getInstance(appContext).createLocationErrorDialog(appContext)
                        .show()
                }
                if (appSearchView != null) {
                    // Invalid input is cleared after the error dialog is requested.
                    appSearchView!!.setQuery("", false)
                }
            }
            return false
        }

        /**
         * Typing does nothing here; false lets the SearchView handle the change itself.
         */
        override fun onQueryTextChange(newText: String?) = false

    }

}
