/*
 * Backs the main screen by exposing state as StateFlows and sending user actions to the auth,
 * server list, custom server, traffic rule and analytics stores and to the shared VpnController.
 * On creation it restores the saved server choice, then reloads sign-in state and the country
 * list, and picks a default choice if the saved one no longer fits. At most one of the selected
 * country and custom server is set at a time, and every change goes to shared preferences as a
 * prefixed string. buildConfig turns the choice into a sing-box config string, and
 * applyAndReconnect restarts an active tunnel with it.
 */
package com.belvoro.ogurec

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvoro.ogurec.data.AppConfig
import com.belvoro.ogurec.data.AuthManager
import com.belvoro.ogurec.data.BackendClient
import com.belvoro.ogurec.data.CustomServer
import com.belvoro.ogurec.data.CustomServerStore
import com.belvoro.ogurec.data.ServerRepository
import com.belvoro.ogurec.data.TrafficAnalytics
import com.belvoro.ogurec.data.TrafficMode
import com.belvoro.ogurec.data.TrafficSort
import com.belvoro.ogurec.data.TrafficStore
import com.belvoro.ogurec.vpn.ConnectionState
import com.belvoro.ogurec.vpn.SingBoxConfig
import com.belvoro.ogurec.vpn.VlessParser
import com.belvoro.ogurec.vpn.VpnController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val client = BackendClient(AppConfig.BACKEND_BASE)
    val auth = AuthManager(app, client)
    private val repo = ServerRepository(client, auth)
    val traffic = TrafficStore(app)
    val analytics = TrafficAnalytics(app)

    private val customStore = CustomServerStore(app)
    /**
     * Stores the choice under the key "sel" as "custom:<id>", "country:<code>" or an empty string.
     * restoreSelection reads it and persistSelection writes it.
     */
    private val selPrefs = app.getSharedPreferences("selection", Context.MODE_PRIVATE)

    val countries = repo.countries
    val vpnState = VpnController.state
    val connectionInfo = VpnController.connectionInfo
    val signedIn = auth.signedIn
    val premium = auth.premium
    val busy = auth.busy
    val analyticsDomains = analytics.domains
    val analyticsCollecting = analytics.collecting

    private val _customServers = MutableStateFlow<List<CustomServer>>(customStore.list())
    val customServers = _customServers.asStateFlow()

    private val _selectedCountry = MutableStateFlow<String?>(null)
    val selectedCountry = _selectedCountry.asStateFlow()
    private val _selectedCustom = MutableStateFlow<String?>(null)
    val selectedCustom = _selectedCustom.asStateFlow()

    /**
     * These flows start from TrafficStore and change only when the setters below write to them, so
     * each write to traffic needs a matching flow update.
     */
    private val _mode = MutableStateFlow(traffic.mode)
    val mode = _mode.asStateFlow()
    private val _exclude = MutableStateFlow(traffic.excludeDomains)
    val excludeDomains = _exclude.asStateFlow()
    private val _include = MutableStateFlow(traffic.includeDomains)
    val includeDomains = _include.asStateFlow()
    private val _analyticsEnabled = MutableStateFlow(traffic.analyticsEnabled)
    val analyticsEnabled = _analyticsEnabled.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    fun setError(message: String?) { _error.value = message }

    init {
        restoreSelection()
        // Runs after restoreSelection so that ensureDefaultSelection checks the restored choice
        // and does not replace it early.
        refreshAll()
        // Re-sync analytics whenever the VPN state changes.
        viewModelScope.launch { vpnState.collect { syncAnalytics() } }
    }

    /**
     * Order matters: auth.refresh updates premium and repo.load fills countries, and
     * ensureDefaultSelection reads both.
     */
    fun refreshAll() = viewModelScope.launch {
        auth.refresh()
        repo.load()
        ensureDefaultSelection()
    }

    fun selectCountry(code: String) { _selectedCountry.value = code; _selectedCustom.value = null; persistSelection() }
    fun selectCustom(id: String) { _selectedCustom.value = id; _selectedCountry.value = null; persistSelection() }

    private fun restoreSelection() {
        // A null read becomes empty, and an unknown prefix is ignored, which leaves both
        // selections null.
        val v = selPrefs.getString("sel", "") ?: ""
        when {
            v.isEmpty() -> {}
            v.startsWith("custom:") -> _selectedCustom.value = v.removePrefix("custom:")
            v.startsWith("country:") -> _selectedCountry.value = v.removePrefix("country:")
        }
    }
    private fun persistSelection() {
        val v = when {
            // Custom is checked first. For example, custom id "a1" is stored as "custom:a1".
            _selectedCustom.value != null -> "custom:${_selectedCustom.value}"
            _selectedCountry.value != null -> "country:${_selectedCountry.value}"
            else -> ""
        }
        selPrefs.edit().putString("sel", v).apply()
    }

    private fun ensureDefaultSelection() {
        val cs = _customServers.value
        val countries = countries.value
        val isPremium = premium.value
        // A saved custom server counts only if its id still exists. A saved country counts only
        // for a premium user and only if that country is listed as available.
        val customOk = cs.any { it.id == _selectedCustom.value }
        val countryOk = (_selectedCountry.value != null && isPremium &&
                countries.any { it.code == _selectedCountry.value && it.available })
        if (customOk || countryOk) return
        // The fallback order is the first available country for premium users, then the first
        // custom server, then no choice. For example, a non-premium user with a saved "country:de"
        // and one custom server "x" ends up with "x" selected.
        val firstCountry = if (isPremium) countries.firstOrNull { it.available } else null
        when {
            firstCountry != null -> { _selectedCountry.value = firstCountry.code; _selectedCustom.value = null }
            cs.isNotEmpty() -> { _selectedCustom.value = cs.first().id; _selectedCountry.value = null }
            else -> { _selectedCountry.value = null; _selectedCustom.value = null }
        }
        persistSelection()
    }

    fun addCustom(name: String, raw: String, icon: String = "icon_self") {
        // The parse result is discarded. The call exists to throw on a bad link before anything is
        // stored, and the exception reaches the caller.
        VlessParser.toOutbounds(raw) // validate; throws on bad link
        val server = customStore.add(name, raw, icon)
        _customServers.value = customStore.list()
        selectCustom(server.id)
    }
    fun updateCustom(id: String, name: String, icon: String) {
        customStore.update(id, name, icon)
        _customServers.value = customStore.list()
    }
    fun removeCustom(id: String) {
        customStore.remove(id)
        _customServers.value = customStore.list()
        // The cleared choice is saved, and ensureDefaultSelection then picks a replacement.
        if (_selectedCustom.value == id) { _selectedCustom.value = null; persistSelection() }
        ensureDefaultSelection()
    }

    fun signIn(idToken: String) = viewModelScope.launch {
        // Countries are reloaded after sign-in, but the choice is not checked again here.
        try { auth.signInWithGoogle(idToken); repo.load() }
        catch (e: Exception) { _error.value = e.message ?: "Не удалось войти" }
    }
    fun redeem(code: String) = viewModelScope.launch {
        // Redeeming can grant premium, so the choice is checked again and a country can become the
        // default.
        try { auth.redeem(code); ensureDefaultSelection() }
        catch (e: Exception) { _error.value = e.message ?: "Не удалось активировать" }
    }
    /**
     * The choice is left as it is; buildConfig still refuses a country when premium is false.
     */
    fun signOut() = auth.signOut()

    // ---- mode / domains ----
    fun setMode(m: TrafficMode) { traffic.mode = m; _mode.value = m }
    fun addDomain(raw: String, mode: TrafficMode) { traffic.addDomain(raw, mode); refreshLists() }
    fun removeDomain(d: String, mode: TrafficMode) { traffic.removeDomain(d, mode); refreshLists() }

    // ---- analytics ----
    fun setAnalyticsEnabled(enabled: Boolean) { traffic.analyticsEnabled = enabled; _analyticsEnabled.value = enabled; syncAnalytics() }
    /**
     * setSort and clearAnalytics go straight to TrafficAnalytics, with no flow of their own in
     * this class.
     */
    fun setSort(s: TrafficSort) { analytics.sort = s }
    fun clearAnalytics() = analytics.clearStats()

    fun covered(domain: String, mode: TrafficMode) = traffic.covered(domain, mode)
    fun contains(domain: String, mode: TrafficMode) = traffic.contains(domain, mode)

    private fun refreshLists() {
        _exclude.value = traffic.excludeDomains
        _include.value = traffic.includeDomains
    }

    /** Syncs analytics with "analytics on + tunnel connected". */
    private fun syncAnalytics() {
        // Only Connected counts as running, so any other tunnel state turns collection off.
        val running = vpnState.value is ConnectionState.Connected
        analytics.sync(traffic.analyticsEnabled, running)
    }

    // ---- config + reconnect ----
    fun applyAndReconnect(context: Context) = viewModelScope.launch {
        // Does nothing while the tunnel is inactive, so changed settings take effect only on the
        // next start.
        if (!vpnState.value.isActive) return@launch
        val config = try { buildConfig() } catch (e: Exception) { _error.value = e.message; return@launch }
        VpnController.stop(context)
        // Suspends until the stop finishes, so start is not sent to a service that is still
        // stopping. It waits for as long as the state never becomes Disconnected.
        VpnController.state.first { it is ConnectionState.Disconnected }
        VpnController.start(context, config)
    }

    suspend fun buildConfig(): String {
        val custom = _selectedCustom.value
        val country = _selectedCountry.value
        val vless = when {
            custom != null -> _customServers.value.find { it.id == custom }?.raw
                ?: error("Сервер не найден")
            // A country chosen without premium falls through to the error branch. error() throws
            // an IllegalStateException whose message applyAndReconnect shows through _error.
            country != null && premium.value -> repo.connectVless(country)
            else -> error("Выберите сервер")
        }
        // The whole TrafficStore is passed, so the current mode and domain lists go into the
        // config.
        return SingBoxConfig.build(vless, traffic)
    }
}
