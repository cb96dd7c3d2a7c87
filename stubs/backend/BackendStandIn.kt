// STAND-IN: the portal's PHP backend can't be had here. This is a small working replacement for
// the user API that the app calls, an HTTP server on 127.0.0.1 (a free port), serving tickets,
// orders and routes from backend-data.json beside it. The AI assistant behind ai_chat.php is not
// rebuilt: its reply is built plainly from the message and history. The app reaches the stand-in
// only through AppConfig's local dev environment, with -Dzenretor.devBaseUrl set to baseUrl.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn(
    port: Int = 0,
    dataFile: File = File("stubs/backend/backend-data.json")
) : AutoCloseable {

    /** One push-token registration, as notifications.php stored it. */
    data class TokenRegistration(val session: String, val token: String, val platform: String, val deviceModel: String, val appVersion: String)

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every registration that notifications.php accepted, oldest first. */
    val tokenRegistrations = CopyOnWriteArrayList<TokenRegistration>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/user/api/notifications.php") { exchange -> answer(exchange) { notifications(exchange) } }
        server.createContext("/user/api/tickets.php") { exchange -> answer(exchange) { tickets(query(exchange)) } }
        server.createContext("/user/api/orders.php") { exchange -> answer(exchange) { orders(query(exchange)) } }
        server.createContext("/user/api/search_routes.php") { exchange -> answer(exchange) { routes(query(exchange)) } }
        server.createContext("/user/api/ai_chat.php") { exchange -> answer(exchange) { aiChat(exchange) } }
        server.start()
    }

    /** The session the cookie names (yetu_token, else PHPSESSID), or null without one. */
    private fun session(exchange: HttpExchange): String? {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }
            .filter { it.size == 2 && it[1].isNotBlank() }
            .associate { it[0] to it[1] }
        return cookies["yetu_token"]?.let { "yetu_token=$it" } ?: cookies["PHPSESSID"]?.let { "PHPSESSID=$it" }
    }

    private fun notifications(exchange: HttpExchange): Pair<Int, JsonObject> {
        if (exchange.requestMethod != "POST") return 405 to error("Método não permitido")
        val session = session(exchange) ?: return 401 to error("Sessão inválida")
        val body = runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }.getOrNull()
            ?: return 400 to error("JSON inválido")
        fun field(name: String) = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        if (field("action") != "register_fcm_token") return 400 to error("Ação desconhecida")
        val token = field("fcm_token")
        if (token.isEmpty()) return 400 to error("Token em falta")
        tokenRegistrations.add(TokenRegistration(session, token, field("platform"), field("device_model"), field("app_version")))
        return 200 to JsonObject().apply { addProperty("success", true) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8").trim()
        }

    /** The data file's records whose field equals the wanted value, ignoring case; a blank value matches all. */
    private fun records(kind: String, vararg wanted: Pair<String, String?>): JsonArray {
        val matching = JsonArray()
        data.getAsJsonArray(kind).map { it.asJsonObject }
            .filter { record -> wanted.all { (field, value) -> value.isNullOrBlank() || record.get(field)?.asString.equals(value, ignoreCase = true) } }
            .forEach(matching::add)
        return matching
    }

    private fun tickets(query: Map<String, String>): Pair<Int, JsonObject> {
        val tickets = records("tickets", "status" to query["filter"]?.takeUnless { it == "all" })
        return 200 to JsonObject().apply {
            addProperty("success", true)
            add("tickets", tickets)
            addProperty("total", tickets.size())
        }
    }

    private fun orders(query: Map<String, String>): Pair<Int, JsonObject> = 200 to JsonObject().apply {
        addProperty("success", true)
        add("orders", records("orders", "status" to query["status"]))
        addProperty("in_transit_count", records("orders", "status" to "em_transito").size())
        addProperty("delivered_count", records("orders", "status" to "entregue").size())
    }

    private fun routes(query: Map<String, String>): Pair<Int, JsonObject> = 200 to JsonObject().apply {
        addProperty("success", true)
        add("routes", records("routes", "origin" to query["origin"], "destination" to query["destination"]))
    }

    private fun aiChat(exchange: HttpExchange): Pair<Int, JsonObject> {
        if (exchange.requestMethod != "POST") return 405 to error("Método não permitido")
        val body = runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }.getOrNull()
            ?: return 400 to error("JSON inválido")
        val message = body.get("message")?.asString?.trim().orEmpty()
        if (message.isEmpty()) return 400 to error("Mensagem em falta")
        val earlier = body.getAsJsonArray("history")?.size() ?: 0
        return 200 to JsonObject().apply {
            addProperty("success", true)
            addProperty("reply", "Assistente Yetu: recebi «$message» ($earlier mensagens anteriores nesta conversa).")
        }
    }

    private fun error(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", message)
    }

    private fun answer(exchange: HttpExchange, handler: () -> Pair<Int, JsonObject>) {
        val (status, json) = runCatching(handler).getOrElse { 500 to error(it.toString()) }
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
