/*
 * Calls a JSON-over-HTTP backend for sign-in, premium status, code redemption, the server list and
 * connection configs. Each public method builds a path and an optional JSON body, goes through get
 * or post into request, then picks fields from the returned JSON object. request runs the blocking
 * HttpURLConnection on Dispatchers.IO, so callers can use it from the main thread. The bearer
 * token is passed in on every call, and the only state kept is the base URL. A status outside
 * 200..299 becomes an ApiException, which callers have to handle.
 */
package com.belvoro.ogurec.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BackendClient(private val base: String = "https://api.example") {

    suspend fun authGoogle(idToken: String): AuthResult {
        val j = post("/auth/google", JSONObject().put("id_token", idToken), null)
        // A missing is_premium gives false through optBoolean, but a missing token throws a
        // JSONException.
        return AuthResult(j.getString("token"), j.optBoolean("is_premium"))
    }

    suspend fun me(token: String): Boolean = get("/me", token).optBoolean("is_premium")

    suspend fun redeem(code: String, token: String): Boolean =
        post("/redeem", JSONObject().put("code", code), token).optBoolean("is_premium")

    suspend fun servers(): List<Country> {
        val j = get("/servers", null)
        // If the countries key is missing, the method returns an empty list instead of failing.
        val arr = j.optJSONArray("countries") ?: JSONArray()
        return List(arr.length()) {
            val o = arr.getJSONObject(it)
            // code and name are required and throw if absent, while flag defaults to an empty
            // string and available to false.
            Country(o.getString("code"), o.getString("name"), o.optString("flag"), o.optBoolean("available"))
        }
    }

    suspend fun connect(country: String, token: String): String =
        post("/connect", JSONObject().put("country", country), token).getString("config")

    private suspend fun get(path: String, bearer: String?) = request(path, "GET", null, bearer)
    private suspend fun post(path: String, body: JSONObject, bearer: String?) =
        request(path, "POST", body, bearer)

    private suspend fun request(path: String, method: String, body: JSONObject?, bearer: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // The body is written inside apply, so the request is sent before responseCode is read
            // below.
            val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20000
                readTimeout = 20000
                setRequestProperty("Content-Type", "application/json")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    doOutput = true
                    // Kotlin's toByteArray encodes as UTF-8 by default.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            try {
                val code = conn.responseCode
                // errorStream can be null, in which case the text becomes empty through orEmpty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // For example, a 404 response with a non-JSON body throws ApiException(404,
                // "Ошибка 404").
                if (code !in 200..299) {
                    // Prefer the server's "error" message, fall back to a generic one with the status code
                    val err = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw ApiException(code, err?.takeIf { it.isNotEmpty() } ?: "Ошибка $code")
                }
                // An empty success body, such as a 204, yields an empty object, so opt* reads
                // return defaults and get* reads throw.
                if (text.isEmpty()) JSONObject() else JSONObject(text)
            } finally {
                // This runs on both the success path and the throw path, so the connection is
                // released either way.
                conn.disconnect()
            }
        }
}
