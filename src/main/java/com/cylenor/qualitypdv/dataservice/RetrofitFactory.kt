/*
 * Builds a ServiceEndPoints proxy for a host address over plain HTTP, with 60-second timeouts and
 * three fixed headers added to every request. getInstance is the entry point, and each call makes
 * a fresh factory, Gson instance and OkHttp client.
 */
package com.cylenor.qualitypdv.dataservice

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a Retrofit client for the given IP address.
 */
internal class RetrofitFactory (ip:String) {
    private val URL = "http://${ip}/"

    /**
     * In milliseconds, so 60000 is 60 seconds.
     */
    private val timeout: Long = 60000

    /**
     * Must be declared before retrofit: property initializers run in order, and retrofit reads
     * gson while it is built.
     */
    var gson = GsonBuilder()
        .setLenient()
        .setDateFormat("dd/MM/yyyy HH:mm:ss")
        .create()

    val retrofit: Retrofit = Retrofit.Builder().baseUrl(URL).client(httpClient())
        .addConverterFactory(GsonConverterFactory.create(gson)).build()

    private fun httpClient(): OkHttpClient {
        return OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(Interceptor { chain: Interceptor.Chain ->
                val original = chain.request()
                // The original request is copied rather than changed. addHeader appends, so a
                // header of the same name already on the request is kept.
                val builder = original.newBuilder()
                builder.addHeader("pdv_idq", "13698")
                builder.addHeader("pdv_referencia", "069")
                builder.addHeader("funcionario", "00012")
                val request = builder.build()
                chain.proceed(request)
            }).build()

    }

    companion object {

        fun getInstance(ip:String): ServiceEndPoints {
            return RetrofitFactory(ip).retrofit.create(
                ServiceEndPoints::class.java
            )
        }
    }
}
