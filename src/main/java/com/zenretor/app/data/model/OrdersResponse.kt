/*
 * Wraps an orders reply: a success flag, the orders, and in-transit and delivered counts that
 * default to zero.
 */
package com.zenretor.app.data.model

import com.google.gson.annotations.SerializedName

data class OrdersResponse(
    val success: Boolean,
    val orders: List<Order> = emptyList(),
    @SerializedName("in_transit_count") val inTransitCount: Int = 0,
    @SerializedName("delivered_count") val deliveredCount: Int = 0
)
