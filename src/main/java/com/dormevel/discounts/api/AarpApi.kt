/*
 * Declares the discounts backend's HTTP GET endpoints for Retrofit, each returning an RxJava 1
 * Observable; AarpApiClient builds the implementation against BASE_URL. Each method maps its
 * arguments onto query parameters. Retrofit leaves out a query parameter whose value is null, so
 * callers pass null to drop a filter. Several methods share one path and differ only in their
 * parameters and response type.
 */
package com.dormevel.discounts.api

import com.dormevel.discounts.model.DirectoryOMT
import com.dormevel.discounts.model.Discount
import com.dormevel.discounts.model.ModelOMT
import com.dormevel.discounts.model.OnlineOffersResponse
import com.dormevel.discounts.model.SuggestionData

import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

interface AarpApi {

    /**
     * These must be compile-time constants because the annotation arguments below refer to them.
     */
    companion object URL_PARAMS {
        const val BASE_URL = "https://discounts.example"
        const val SEARCH_ENDPOINT = "/api/directory.php"
        const val SUGGESTIONS_ENDPOINT = "/api/ac.php"
        const val OFFERS_ENDPOINT = "/api/points_ec.php"
        const val OFFER_DETAILS_ENDPOINT = "/api/discount.php"
        const val SORT = "sort"
        const val PAGE_NO = "p"
        const val SIZE = "size"
        const val LTO = "lto"
        const val IN_STORE = "inStore"
        const val TERM = "term"
        const val QUERY = "q"
        const val ZIP = "zip"
        const val LON = "lon"
        const val LAT = "lat"
        const val CATEGORY = "cat"
        const val OFFER_ID = "id"
    }

    /**
     * This uses the same path as getOnlineOffers. This one searches by zip code and free text, and
     * getOnlineOffers filters by category and location with paging.
     */
    @GET(SEARCH_ENDPOINT)
    fun getDirectory(
        @Query(ZIP) zipCode: String?,
        @Query(QUERY) query: String?,
        @Query(SIZE) size: Int?
        ): Observable<DirectoryOMT>

    @GET(SUGGESTIONS_ENDPOINT)
    fun getSuggestions(
        @Query(ZIP) zipCode: String?,
        @Query(LAT) lat: String?,
        @Query(LON) lon: String?,
        @Query(TERM) query: String?
    ):  Observable<List<SuggestionData>>

    /**
     * This and getNonLTOOffers hit the same path. Only this one can send lto. Query parameters
     * appear in the URL in declaration order, so the two build differently ordered URLs for the
     * same filters.
     */
    @GET(OFFERS_ENDPOINT)
    fun getNearbyOffers(
        @Query(CATEGORY) category: String?,
        @Query(ZIP) zipCode: String?,
        @Query(LAT) lat: String?,
        @Query(LON) lon: String?,
        @Query(LTO) limitedTime: Int?,
        @Query(IN_STORE) inStore: Boolean?,
        @Query(SIZE) size: Int?,
        @Query(SORT) sort: String?,
        @Query(PAGE_NO) pageNumber: Int?
    ): Observable<ModelOMT>

    @GET(OFFERS_ENDPOINT)
    fun getNonLTOOffers(
            @Query(CATEGORY) category: String?,
            @Query(PAGE_NO) pageNumber: Int?,
            @Query(SIZE) size: Int?,
            @Query(IN_STORE) inStore: Boolean?,
            @Query(SORT) sort: String?,
            @Query(LAT) lat: String?,
            @Query(LON) lon: String?,
            @Query(ZIP) zipCode: String?
    ): Observable<ModelOMT>

    @GET(SEARCH_ENDPOINT)
    fun getOnlineOffers(
        @Query(CATEGORY) category: String?,
        @Query(ZIP) zipCode: String?,
        @Query(LAT) lat: String?,
        @Query(LON) lon: String?,
        @Query(SIZE) size: Int?,
        @Query(PAGE_NO) pageNumber: Int?
    ): Observable<OnlineOffersResponse>

    /**
     * offerId is the only non-nullable parameter here, so a details request always carries an id
     * parameter.
     */
    @GET(OFFER_DETAILS_ENDPOINT)
    fun getOfferDetails(
        @Query(ZIP) zipCode: String?,
        @Query(OFFER_ID) offerId: String
    ): Observable<Discount>


}
