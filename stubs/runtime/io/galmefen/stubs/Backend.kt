// Stand-in for the SDK's backend, which can't be had here: an HTTP server on loopback for the
// sign-in, token renewal, settings and server-list calls, working from its own token state and
// backend.json. Its servers point at ConnectProxy, the stand-in for the VPN servers.
package io.galmefen.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Backend : Closeable {
    private class Grant(val account: String, val product: String)

    private val data: JsonObject = javaClass.getResourceAsStream("backend.json")!!.reader().use {
        JsonParser.parseReader(it).asJsonObject
    }
    private val servers = data.getAsJsonArray("servers").map { it.asJsonObject }
    private val tokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * The VPN servers' CONNECT proxy, taking any server's credentials.
     */
    val proxy = ConnectProxy(servers.map { it["username"].asString to it["password"].asString }.toSet())

    val origin: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/v1/sdk/") { exchange ->
            runCatching { handle(exchange) }.onFailure { respond(exchange, 500, null) }
            exchange.close()
        }
        http.start()
    }

    /**
     * Points the SDK's API base URLs at this server.
     */
    fun pointSdkHere() = apply { System.setProperty("io.galmefen.api.origin", origin) }

    /**
     * Every product token issued so far stops working; refresh tokens stay good.
     */
    fun makeTokensStale() = tokens.clear()

    /**
     * Product and refresh tokens all stop working, so renewal fails.
     */
    fun revokeRefreshTokens() {
        tokens.clear()
        refreshTokens.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/sdk/")
        val grant = exchange.requestHeaders.getFirst("x-product-token")?.let { tokens[it] }
        when {
            exchange.requestMethod == "POST" && path == "auth" -> signIn(exchange)
            exchange.requestMethod == "POST" && path == "auth/refresh-token" -> refresh(exchange)
            grant == null -> respond(exchange, 401, null)
            path == "settings" -> respond(exchange, 200, settingsOf(grant))
            path == "easyvpn/servers" -> respond(exchange, 200, servers.map(::summaryOf))
            path.startsWith("easyvpn/servers/") -> {
                val server = servers.find { it["country"].asString == path.substringAfterLast('/') }
                if (server == null) respond(exchange, 404, null) else respond(exchange, 200, detailsOf(server))
            }
            else -> respond(exchange, 404, null)
        }
    }

    private fun signIn(exchange: HttpExchange) {
        val request = JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject
        val account = request["secretKey"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val product = request["product"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        if (account.isBlank() || product.isBlank()) return respond(exchange, 400, null)
        respond(exchange, 200, issue(Grant(account, product)))
    }

    private fun refresh(exchange: HttpExchange) {
        val request = JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject
        val grant = request["token"]?.takeUnless { it.isJsonNull }?.asString?.let { refreshTokens.remove(it) }
            ?: return respond(exchange, 401, null)
        tokens.values.remove(grant)
        respond(exchange, 200, issue(grant))
    }

    private fun issue(grant: Grant): Map<String, String> {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        tokens[token] = grant
        refreshTokens[refreshToken] = grant
        return mapOf("token" to token, "refreshToken" to refreshToken)
    }

    private fun settingsOf(grant: Grant): JsonObject? =
        data.getAsJsonObject("products").getAsJsonObject(grant.product)?.deepCopy()?.apply {
            addProperty("account", grant.account)
        }

    private fun summaryOf(server: JsonObject) = JsonObject().apply {
        listOf("country", "load", "serverLatency", "slots").forEach { key -> server[key]?.let { add(key, it) } }
    }

    private fun detailsOf(server: JsonObject) = mapOf(
        "details" to mapOf(
            "host" to "127.0.0.1",
            "port" to proxy.port,
            "protocol" to "http",
            "username" to server["username"].asString,
            "password" to server["password"].asString
        )
    )

    private fun respond(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.let { Gson().toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    override fun close() {
        http.stop(0)
        proxy.close()
    }

    companion object {
        /**
         * One backend for the JVM, started on first use with the SDK pointed at it.
         */
        val shared: Backend by lazy { Backend().pointSdkHere() }
    }
}
