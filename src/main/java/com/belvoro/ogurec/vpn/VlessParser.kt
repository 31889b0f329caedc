package com.belvoro.ogurec.vpn

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Принимает либо `vless://uuid@host:port?...#name` ссылку,
 * либо sing-box JSON-конфиг. Возвращает массив `outbounds`.
 */
object VlessParser {

    class ParseException(message: String) : Exception(message)

    fun toOutbounds(raw: String): JSONArray {
        val input = raw.trim()
        if (input.isEmpty()) throw ParseException("Пустой ввод")

        return when {
            input.startsWith("vless://") -> JSONArray().put(parseVless(input))
            input.startsWith("{") -> parseJson(input)
            else -> throw ParseException("Не похоже на vless:// ссылку или JSON-конфиг")
        }
    }

    /** Достаёт адрес сервера из первого outbound. */
    fun serverAddress(outbounds: JSONArray): String =
        outbounds.optJSONObject(0)?.optString("server") ?: "—"

    private fun parseVless(link: String): JSONObject {
        val uri = Uri.parse(link)
        // The part before '@' is taken as the uuid with no format check.
        val uuid = uri.userInfo ?: throw ParseException("Некорректная vless:// ссылка")
        val host = uri.host ?: throw ParseException("Некорректная vless:// ссылка")
        // Uri.port is -1 when the link has no port, and takeIf turns that into a ParseException.
        val port = uri.port.takeIf { it > 0 } ?: throw ParseException("Некорректный порт")

        val q = { name: String -> uri.getQueryParameter(name) }
        val security = q("security") ?: "none"      // reality | tls | none
        // The SNI falls back from sni to servername to host, so a link carrying only
        // servername=a.com gives a.com.
        val sni = q("sni") ?: q("servername") ?: host
        val fingerprint = q("fp") ?: "chrome"
        val flow = q("flow") ?: ""
        val pbk = q("pbk") ?: ""
        val sid = q("sid") ?: ""

        return JSONObject().apply {
            put("type", "vless")
            put("tag", "proxy")
            put("server", host)
            put("server_port", port)
            put("uuid", uuid)
            put("packet_encoding", "xudp")
            if (flow.isNotEmpty()) put("flow", flow)

            // Any other security value, including the default none, yields an outbound with no tls
            // block.
            if (security == "reality" || security == "tls") {
                val tls = JSONObject().apply {
                    put("enabled", true)
                    put("server_name", sni)
                    put("utls", JSONObject().apply {
                        put("enabled", true)
                        put("fingerprint", fingerprint)
                    })
                }
                if (security == "reality") {
                    tls.put("reality", JSONObject().apply {
                        put("enabled", true)
                        put("public_key", pbk)
                        if (sid.isNotEmpty()) put("short_id", sid)
                    })
                }
                put("tls", tls)
            }
        }
    }

    private fun parseJson(text: String): JSONArray {
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: throw ParseException("Некорректный JSON")
        val outbounds = root.optJSONArray("outbounds")
            ?: throw ParseException("В конфиге нет outbounds")
        val first = outbounds.optJSONObject(0)
            ?: throw ParseException("Пустой outbounds")
        // Only the first outbound is checked, and later entries pass through unvalidated.
        if (!first.has("server") || !first.has("server_port")) {
            throw ParseException("В outbound нет server / server_port")
        }
        return outbounds
    }
}
