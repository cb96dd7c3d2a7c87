/*
 * Holds a route search reply: a success flag and routes, empty by default.
 */
package com.zenretor.app.data.model

data class SearchResponse(
    val success: Boolean,
    val routes: List<RouteItem> = emptyList()
)
