/*
 * Declares the user API as Retrofit suspend calls, each returning the raw Response so callers
 * check the status and body themselves. Retrofit leaves a null filter or status out of the query
 * string. The chat call sends its request as a body serialized by the client's converter.
 */
package com.zenretor.app.data.api

import com.zenretor.app.data.model.AiChatRequest
import com.zenretor.app.data.model.AiChatResponse
import com.zenretor.app.data.model.OrdersResponse
import com.zenretor.app.data.model.SearchResponse
import com.zenretor.app.data.model.TicketsResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The user API's PHP scripts, relative to AppConfig.getUserApiUrl(""). */
interface ApiService {

    @GET("tickets.php")
    suspend fun getTickets(@Query("filter") filter: String?): Response<TicketsResponse>

    @GET("orders.php")
    suspend fun getOrders(@Query("status") status: String?): Response<OrdersResponse>

    @GET("search_routes.php")
    suspend fun searchRoutes(
        @Query("origin") origin: String,
        @Query("destination") destination: String
    ): Response<SearchResponse>

    @POST("ai_chat.php")
    suspend fun sendAiMessage(@Body request: AiChatRequest): Response<AiChatResponse>
}
