package com.zenretor.app.data.model

// ── Response ────────────────────────────────────────────────────────────────
data class TicketsResponse(
    val success: Boolean,
    val tickets: List<Ticket> = emptyList(),
    val total: Int = 0
)
