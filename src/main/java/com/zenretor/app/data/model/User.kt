/*
 * Holds a user profile parsed from JSON; only id, name and email are required, and points defaults
 * to zero.
 */
package com.zenretor.app.data.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String? = null,
    val nif: String? = null,
    val points: Int = 0,
    val initials: String? = null,
    @SerializedName("member_since") val memberSince: String? = null
)
