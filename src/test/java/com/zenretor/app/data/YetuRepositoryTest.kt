/*
 * Checks YetuRepository against a BackendStandIn HTTP server reached through the local dev
 * environment, then again after that server has closed. Inside the use block the repository
 * returns the server's filtered tickets, orders and routes and its echoed assistant reply. Once
 * use has stopped the server, every call falls back to the repository's sample data or, for the
 * assistant, to an error string.
 */
package com.zenretor.app.data

import com.zenretor.app.config.AppConfig
import com.zenretor.app.data.model.AiHistoryMessage
import com.zenretor.app.data.repository.YetuRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.BackendStandIn

class YetuRepositoryTest {

    @After
    fun tearDown() {
        // Restores the global settings that repositoryFor changes, so later tests see production
        // again.
        System.clearProperty("zenretor.devBaseUrl")
        AppConfig.activeEnvironment = AppConfig.EnvironmentMode.PRODUCTION
    }

    private fun repositoryFor(backend: BackendStandIn): YetuRepository {
        // Points AppConfig's local dev environment at this server's loopback port.
        System.setProperty("zenretor.devBaseUrl", backend.baseUrl)
        AppConfig.activeEnvironment = AppConfig.localDevEnvironment
        return YetuRepository()
    }

    @Test
    fun readsTheBackendAndFallsBackToTheSamplesWhenItIsGone() = runBlocking {
        // use returns the repository and then closes the server, so the assertions after this
        // block run with nothing listening on the port.
        val repository = BackendStandIn().use { backend ->
            val repository = repositoryFor(backend)
            assertEquals(listOf("YE-20261101-001", "YE-20261120-003"), repository.getTickets("confirmado").map { it.ticketCode })
            assertEquals(listOf("ENC-20261020-058", "ENC-20261002-055"), repository.getOrders("entregue").map { it.orderCode })
            val routes = repository.searchRoutes("luanda", "HUAMBO")
            assertEquals(listOf("Macon Transportes", "Grupo Saurimo"), routes.map { it.carrier })
            assertEquals(4, routes[1].seats)
            val reply = repository.askGeminiAi("Olá", listOf(AiHistoryMessage("user", "Bom dia"), AiHistoryMessage("model", "Bom dia!")))
            assertEquals("Assistente Yetu: recebi «Olá» (2 mensagens anteriores nesta conversa).", reply)
            repository
        }

        assertEquals(repository.getSampleTickets(), repository.getTickets("confirmado"))
        assertEquals(repository.getSampleOrders(), repository.getOrders("entregue"))
        // Blank origin and destination give the three Luanda to Benguela samples.
        val samples = repository.searchRoutes("", " ")
        assertEquals(3, samples.size)
        assertTrue(samples.all { it.origin == "Luanda" && it.destination == "Benguela" })
        assertTrue(repository.askGeminiAi("Olá").startsWith("Erro de conexão com o servidor"))
    }
}
