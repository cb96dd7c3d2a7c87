/*
 * Holds one ticket as parsed from JSON by Gson, with @SerializedName mapping each snake_case key
 * such as ticket_code or seat_number to its camelCase property.
 */
package com.zenretor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and ticketCode lack defaults, so Kotlin code can build a ticket from those two alone;
 * the price is kept both as display text and as the numeric totalPrice.
 */
data class Ticket(
    val id: Int,
    @SerializedName("ticket_code") val ticketCode: String,
    @SerializedName("passenger_name") val passengerName: String? = null,
    @SerializedName("from_city") val fromCity: String? = null,
    @SerializedName("to_city") val toCity: String? = null,
    @SerializedName("from_code") val fromCode: String? = "LAD",
    @SerializedName("to_code") val toCode: String? = "BUG",
    @SerializedName("carrier_name") val carrierName: String? = "Macon Transportes",
    @SerializedName("departure_date") val departureDate: String? = null,
    @SerializedName("departure_time") val departureTime: String? = "06:00",
    @SerializedName("seat_number") val seatNumber: String? = "12A",
    @SerializedName("bus_type") val busType: String? = "VIP",
    val status: String = "confirmado",
    val price: String? = "4.500 Kz",
    @SerializedName("total_price") val totalPrice: Double? = 4500.0,
    @SerializedName("qr_code") val qrCode: String? = null
)
