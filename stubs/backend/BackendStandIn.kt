// Backend stand-in: a small HTTP server on loopback for BackendClient's calls, with its JSON and
// its errors ({"error": ...} with a status). It keeps its own accounts (by Google ID token),
// sessions, and the countries of countries.json beside this file. Premium is a paid check: every
// account is unpaid, every promo code is refused, and only a test's own makePremium call makes an
// account premium.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn private constructor(private val server: HttpServer) {

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private val countries = JSONArray(
        BackendStandIn::class.java.getResourceAsStream("countries.json")!!.bufferedReader().use { it.readText() },
    )
    private val sessions = ConcurrentHashMap<String, String>() // token -> account
    private val premiumAccounts = ConcurrentHashMap.newKeySet<String>()

    /** For tests only: the account of this Google ID token becomes premium. */
    fun makePremium(idToken: String) { premiumAccounts += idToken }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.bufferedReader().use { it.readText() }
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val account = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        val (status, json) = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /auth/google" -> body.optString("id_token").let { idToken ->
                if (idToken.isEmpty()) error(400, "Нет id_token")
                else {
                    val token = UUID.randomUUID().toString()
                    sessions[token] = idToken
                    200 to JSONObject().put("token", token).put("is_premium", idToken in premiumAccounts)
                }
            }
            "GET /me" -> account?.let { 200 to JSONObject().put("is_premium", it in premiumAccounts) } ?: unauthorized()
            "POST /redeem" -> if (account == null) unauthorized() else error(400, "Промокод недействителен")
            "GET /servers" -> 200 to JSONObject().put("countries", JSONArray((0 until countries.length()).map {
                JSONObject(countries.getJSONObject(it).toString()).apply { remove("vless") }
            }))
            "POST /connect" -> when {
                account == null -> unauthorized()
                account !in premiumAccounts -> error(403, "Нужен Premium")
                else -> (0 until countries.length()).map { countries.getJSONObject(it) }
                    .firstOrNull { it.getString("code") == body.optString("country") && it.getBoolean("available") }
                    ?.let { 200 to JSONObject().put("config", it.getString("vless")) }
                    ?: error(404, "Сервер недоступен")
            }
            else -> error(404, "Не найдено")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(status: Int, message: String) = status to JSONObject().put("error", message)
    private fun unauthorized() = error(401, "Сессия недействительна")

    companion object {
        /** Starts on loopback; port 0 takes a free one. */
        fun start(port: Int = 0): BackendStandIn {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return BackendStandIn(http).also { stand ->
                http.createContext("/") { ex -> ex.use { stand.handle(it) } }
                http.start()
            }
        }

        /** For runs: `belvoro.backend` of the app points at the printed address. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("Backend stand-in on ${start(args.firstOrNull()?.toInt() ?: 8080).baseUrl}")
        }
    }
}
