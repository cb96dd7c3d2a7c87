/*
 * Fetches tickets, orders, route searches and assistant replies through the shared Retrofit
 * service, and falls back to locally built data when the call fails. Each network method treats a
 * response as usable only when it is successful and has a body, and otherwise returns sample data
 * or, for the assistant, a fixed Portuguese message. Exceptions never reach the caller, so the
 * result alone cannot show whether data came from the server or the samples.
 */
package com.zenretor.app.data.repository

import com.zenretor.app.data.api.RetrofitClient
import com.zenretor.app.data.model.AiChatRequest
import com.zenretor.app.data.model.AiHistoryMessage
import com.zenretor.app.data.model.Order
import com.zenretor.app.data.model.RouteItem
import com.zenretor.app.data.model.Ticket

class YetuRepository {

    /**
     * Taken from RetrofitClient when the repository is constructed and shared by all four network
     * calls.
     */
    private val api = RetrofitClient.apiService

    suspend fun getTickets(filter: String? = null): List<Ticket> {
        return try {
            val response = api.getTickets(filter)
            // isSuccessful means an HTTP 2xx status; the body null check is what makes the !! on
            // the next line safe.
            if (response.isSuccessful && response.body() != null) {
                response.body()!!.tickets
            } else {
                getSampleTickets()
            }
        } catch (e: Exception) {
            // Any thrown exception, such as a network failure, yields the same list as an error
            // response.
            getSampleTickets()
        }
    }

    suspend fun getOrders(status: String? = null): List<Order> {
        return try {
            val response = api.getOrders(status)
            if (response.isSuccessful && response.body() != null) {
                response.body()!!.orders
            } else {
                getSampleOrders()
            }
        } catch (e: Exception) {
            getSampleOrders()
        }
    }

    /**
     * origin and destination are passed unchanged to the fallback, so sample routes echo the
     * requested cities.
     */
    suspend fun searchRoutes(origin: String, destination: String): List<RouteItem> {
        return try {
            val response = api.searchRoutes(origin, destination)
            if (response.isSuccessful && response.body() != null) {
                response.body()!!.routes
            } else {
                getSampleRoutes(origin, destination)
            }
        } catch (e: Exception) {
            getSampleRoutes(origin, destination)
        }
    }

    suspend fun askGeminiAi(message: String, history: List<AiHistoryMessage> = emptyList()): String {
        return try {
            val response = api.sendAiMessage(AiChatRequest(message, history))
            // Unlike the other calls, failure here returns a user-facing message instead of sample
            // data; the catch branch uses localizedMessage, or a fixed hint when that is null.
            if (response.isSuccessful && response.body() != null) {
                response.body()!!.reply
            } else {
                "Desculpe, não consegui conectar ao assistente no momento. Verifique a sua conexão com o servidor."
            }
        } catch (e: Exception) {
            "Erro de conexão com o servidor: ${e.localizedMessage ?: "Verifique se o XAMPP está ativo."}"
        }
    }

    // --- Sample data returned when the server can't be reached or answers with an error ---

    fun getSampleTickets(): List<Ticket> {
        // Fixed list that ignores any filter, so a filtered request that fails still returns all
        // three tickets.
        return listOf(
            Ticket(1, "YE-20260825-001", "Maria Exemplo", "Luanda", "Benguela", "LAD", "BUG", "Macon Transportes", "25 Ago 2026", "06:30", "12A", "VIP Executivo", "confirmado", "4.500 Kz"),
            Ticket(2, "YE-20260820-042", "Maria Exemplo", "Benguela", "Luanda", "BUG", "LAD", "Rosalina Express", "20 Ago 2026", "08:00", "05B", "Padrão", "concluido", "4.500 Kz"),
            Ticket(3, "YE-20260901-018", "Maria Exemplo", "Luanda", "Lubango", "LAD", "SDD", "Grupo Saurimo", "01 Set 2026", "07:30", "08C", "VIP", "confirmado", "7.800 Kz")
        )
    }

    fun getSampleOrders(): List<Order> {
        return listOf(
            Order(50, "ENC-20261022-050", "ENC-50", "Caixa de Equipamentos e Acessórios", "Luanda", "Benguela", 3.5, "1.750 Kz", "em_transito", "Em Trânsito", "Hoje às 16:00", carrierName = "Yetu Express Cargo"),
            Order(48, "ENC-20261015-048", "ENC-48", "Vestuário e Calçado", "Luanda", "Huambo", 5.0, "2.500 Kz", "entregue", "Entregue", "Entregue com sucesso", carrierName = "Yetu Express Cargo")
        )
    }

    fun getSampleRoutes(origin: String, destination: String): List<RouteItem> {
        // ifBlank also replaces whitespace-only input, so an origin of "  " becomes "Luanda" while
        // a destination of "Huambo" is kept.
        val org = origin.ifBlank { "Luanda" }
        val dst = destination.ifBlank { "Benguela" }
        // All three routes share org and dst and differ only in operator, times, duration, price,
        // seats and type.
        return listOf(
            RouteItem(1, org, dst, "Macon Transportes", "06:00", "12:30", "6h 30m", "4.500 Kz", seats = 8, type = "VIP Executivo"),
            RouteItem(2, org, dst, "Rosalina Express", "07:30", "14:15", "6h 45m", "4.200 Kz", seats = 14, type = "Convencional"),
            RouteItem(3, org, dst, "Translux Angola", "09:00", "15:30", "6h 30m", "5.000 Kz", seats = 5, type = "Leito VIP")
        )
    }
}
