/*
 * Builds and holds the single HomeAarpApi for the home-screen feeds. It uses Retrofit's default
 * HTTP client with no interceptors, so unlike AarpApiClient it parses bodies exactly as received.
 * The instance comes from the SingletonHolder companion, and init must run first.
 */
package com.dormevel.discounts.api

import android.content.Context

import com.dormevel.discounts.utils.NetworkUtils
import com.dormevel.discounts.utils.SingletonHolder
import com.google.gson.GsonBuilder

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.schedulers.Schedulers

class HomeAarpApiClient private constructor(context: Context) {

    var aarpApiClient: HomeAarpApi? = null

    fun init(){

        val gson = GsonBuilder().setLenient().create()

        val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(System.getProperty("discounts.home.url", HomeAarpApi.BASE_URL))
                .build()

        aarpApiClient = retrofit.create<HomeAarpApi>(HomeAarpApi::class.java)

    }

    fun getConnectionCheckApiClient(context: Context): HomeAarpApi? {
        // This returns null before init runs and whenever the network check fails, so callers must
        // handle null.
        return if(NetworkUtils.checkConnectionWithDialog(context)) aarpApiClient else null
    }

    companion object : SingletonHolder<HomeAarpApiClient, Context>(::HomeAarpApiClient)

}
