/*
 * Describes one shipment order decoded with Gson, where each SerializedName ties a snake_case JSON
 * key such as order_code or status_label to its camelCase property.
 */
package com.zenretor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and orderCode lack defaults, so Kotlin callers must pass them; price and eta stay
 * display strings, and omitted fields take sample values.
 */
data class Order(
    val id: Int,
    @SerializedName("order_code") val orderCode: String,
    @SerializedName("tracking_code") val trackingCode: String? = null,
    @SerializedName("desc") val description: String? = "Caixa de Mercadoria",
    @SerializedName("from_city") val fromCity: String? = "Luanda",
    @SerializedName("to_city") val toCity: String? = "Benguela",
    val weight: Double = 1.0,
    val price: String? = "1.500 Kz",
    val status: String = "em_transito",
    @SerializedName("status_label") val statusLabel: String? = "Em Trânsito",
    val eta: String? = "Hoje às 16:00",
    @SerializedName("payment_status") val paymentStatus: String? = "approved",
    @SerializedName("payment_method") val paymentMethod: String? = "Multicaixa Express",
    @SerializedName("carrier_name") val carrierName: String? = "Transportadora Exemplo",
    @SerializedName("created_at") val createdAt: String? = null
)
