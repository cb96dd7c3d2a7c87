/*
 * Holds one route result; price is a display string, while raw_price holds the numeric value.
 */
package com.zenretor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Callers that omit seats or type get 10 and VIP.
 */
data class RouteItem(
    val id: Int,
    val origin: String,
    val destination: String,
    val carrier: String,
    val time: String,
    val arrival: String? = null,
    val duration: String? = null,
    val price: String,
    @SerializedName("raw_price") val rawPrice: Double? = 0.0,
    val seats: Int = 10,
    val type: String = "VIP"
)
