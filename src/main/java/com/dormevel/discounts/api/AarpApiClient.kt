/*
 * Holds one process-wide AarpApi that init builds. Its HTTP client removes the response body's
 * outer characters before Gson parses it. The instance comes from the SingletonHolder companion.
 * init must run before getConnectionCheckApiClient, which returns null until then, and also
 * returns null whenever the network check fails.
 */
package com.dormevel.discounts.api

import android.content.Context

import com.dormevel.discounts.utils.NetworkUtils
import com.dormevel.discounts.utils.SingletonHolder
import com.google.gson.GsonBuilder

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.schedulers.Schedulers

class AarpApiClient private constructor(context: Context) {

    var aarpApiClient: AarpApi? = null

    fun init(){


        val logging = HttpLoggingInterceptor()
        // BODY level logs request and response headers and full bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)


        // Strips the first and last character of the response body before it is parsed.
        val interceptor = Interceptor { chain ->

            val originalResponse = chain.proceed(chain.request())
            // string() consumes the one-shot body, so a new body has to be built below.
            val rawJson = originalResponse.body()!!.string()
            var toSend = rawJson
            // Bodies of two characters or fewer pass through unchanged; a five-character body
            // "xABCy" becomes "ABC".
            if (rawJson.length > 2) {
                toSend = rawJson.substring(1, rawJson.length - 1)
            }

            originalResponse.newBuilder().body(ResponseBody.create(originalResponse.body()!!.contentType(), toSend)).build()
        }

        // The stripping interceptor is added first and so runs outermost, which means the logger
        // records the body before stripping.
        val client = OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor(logging).build()
        // Lenient parsing accepts JSON that strict Gson would reject.
        val gson = GsonBuilder().setLenient().create()

        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("discounts.api.url", AarpApi.BASE_URL))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()

        aarpApiClient = retrofit.create<AarpApi>(AarpApi::class.java)

    }

    fun getConnectionCheckApiClient(context: Context): AarpApi? {

        if(NetworkUtils.checkConnectionWithDialog(context)){
            return aarpApiClient
        }else{
            return null
        }

    }

    companion object : SingletonHolder<AarpApiClient, Context>(::AarpApiClient)


}
