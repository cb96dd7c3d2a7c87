/*
 * Hands out the API service over one shared HTTP client. Each read of apiService builds a new
 * Retrofit on AppConfig.getUserApiUrl(""), which ends in "/user/api/" as Retrofit's base URL
 * requires, so a read after an environment switch reaches the new server.
 */
package com.zenretor.app.data.api

import com.zenretor.app.config.AppConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    /**
     * Built on first use, then reused by every service instance along with its connection pool.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Built for the environment active when it is asked for. */
    val apiService: ApiService
        get() = Retrofit.Builder()
            .baseUrl(AppConfig.getUserApiUrl(""))
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
