package com.belvoro.ogurec.vpn

import com.belvoro.ogurec.data.TrafficMode
import com.belvoro.ogurec.data.TrafficStore
import org.json.JSONArray
import org.json.JSONObject

/** Собирает JSON-конфиг движка из сервера пользователя и правил трафика. */
object SingBoxConfig {

    /** Throws [VlessParser.ParseException] for a bad link or JSON. */
    fun build(vless: String, traffic: TrafficStore): String {
        // The server's outbounds stay first: VpnController.parseInfo reads outbounds[0].
        val outbounds = VlessParser.toOutbounds(vless)
        val first = outbounds.getJSONObject(0)
        val proxy = first.optString("tag").ifEmpty { "proxy".also { first.put("tag", it) } }
        outbounds.put(JSONObject().put("type", "direct").put("tag", DIRECT))

        val rules = JSONArray().put(JSONObject().put("action", "sniff"))
        val final = when (traffic.mode) {
            TrafficMode.PASSTHROUGH -> proxy
            TrafficMode.EXCLUDE -> {
                traffic.excludeDomains.takeIf { it.isNotEmpty() }?.let { rules.put(rule(it, DIRECT)) }
                proxy
            }
            // An empty allowlist sends everything through the tunnel, as the Traffic screen says.
            TrafficMode.INCLUDE -> traffic.includeDomains.takeIf { it.isNotEmpty() }
                ?.let { rules.put(rule(it, proxy)); DIRECT } ?: proxy
        }

        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30"))
            .put("auto_route", true)
            .put("stack", "mixed")
        return JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", outbounds)
            .put("route", JSONObject().put("rules", rules).put("final", final).put("auto_detect_interface", true))
            .toString()
    }

    /** domain_suffix matches the domain itself and its subdomains. */
    private fun rule(domains: List<String>, outbound: String) =
        JSONObject().put("domain_suffix", JSONArray(domains)).put("outbound", outbound)

    private const val DIRECT = "direct"
}
