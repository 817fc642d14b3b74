/*
 * Declares two parameterless GETs that fetch the home screen's featured categories and offers as
 * JSON files relative to BASE_URL, each as an RxJava Observable.
 */
package com.dormevel.discounts.api

import com.dormevel.discounts.model.HomeCategoriesResponse
import com.dormevel.discounts.model.HomeOffersResponse

import retrofit2.http.GET

import rx.Observable

interface HomeAarpApi {

    companion object URL_PARAMS {
        /**
         * Retrofit requires a base URL ending in "/", and the endpoint names resolve beneath it.
         */
        const val BASE_URL = "https://s3.amazonaws.com/example-bucket/"
        const val FEATURED_CATEGORIES_ENDPOINT = "home-screen-scrolling-categories-one.json"
        const val FEATURED_OFFERS_ENDPOINT = "home-screen-scrolling-offers-one.json"

    }

    @GET(FEATURED_CATEGORIES_ENDPOINT)
    fun getHomeCategories(): Observable<HomeCategoriesResponse>

    @GET(FEATURED_OFFERS_ENDPOINT)
    fun getHomeOffers(): Observable<HomeOffersResponse>

}
