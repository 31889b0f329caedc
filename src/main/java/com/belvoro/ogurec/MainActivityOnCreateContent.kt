/*
 * Supplies the whole Compose UI: it turns the view model's flows into state, keeps the current
 * screen as a string, and switches between the home, servers, add-server, account and traffic
 * screens. Navigation and the add/edit form live in remembered local variables, so the callbacks
 * handed to each screen just rewrite those variables and recomposition shows the change. A connect
 * request goes from onToggle through vm.buildConfig to startTunnel, which asks for notification
 * and VPN permission before passing the config to VpnController. A QR scan result fills the
 * add-server form, and a stored crash log is shown in a dialog above any screen until it is
 * cleared.
 */
package com.belvoro.ogurec

import android.Manifest
import android.app.Activity
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belvoro.ogurec.data.CrashLog
import com.belvoro.ogurec.data.GoogleSignInHelper
import com.belvoro.ogurec.ui.AccountScreen
import com.belvoro.ogurec.ui.ActiveServerUi
import com.belvoro.ogurec.ui.AddServerScreen
import com.belvoro.ogurec.ui.HomeScreen
import com.belvoro.ogurec.ui.ServerAssets
import com.belvoro.ogurec.ui.ServersScreen
import com.belvoro.ogurec.ui.TrafficScreen
import com.belvoro.ogurec.vpn.VpnController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/**
 * Содержимое setContent.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {

    /**
     * Runs on every recomposition. The remember calls keep navigation, form and crash-log state
     * between runs, while the plain local functions are rebuilt each time and capture the current
     * values.
     */
    @Composable
    override fun invoke() {
        // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the flows
        // below survive recomposition and configuration changes.
        val vm: MainViewModel = viewModel()
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()

        // Each flow becomes Compose state, and a new emission recomposes this function. This is
        // how the screens see updates without any callbacks.
        val state by vm.vpnState.collectAsState()
        val premium by vm.premium.collectAsState()
        val signedIn by vm.signedIn.collectAsState()
        val busy by vm.busy.collectAsState()
        val countries by vm.countries.collectAsState()
        val selectedCountry by vm.selectedCountry.collectAsState()
        val selectedCustom by vm.selectedCustom.collectAsState()
        val customServers by vm.customServers.collectAsState()
        val connectionInfo by vm.connectionInfo.collectAsState()
        val error by vm.error.collectAsState()
        val mode by vm.mode.collectAsState()
        val trafficExcludeDomains by vm.excludeDomains.collectAsState()
        val trafficIncludeDomains by vm.includeDomains.collectAsState()
        val analyticsEnabled by vm.analyticsEnabled.collectAsState()
        val analyticsDomains by vm.analyticsDomains.collectAsState()

        // CrashLog.read() runs once, when this state is first remembered, and not on every
        // recomposition. A null result means no dialog is shown.
        var crashLog by remember {
            mutableStateOf(CrashLog.read())
        }
        if (crashLog != null) {
            // onDismissRequest does nothing, so tapping outside the dialog or pressing back leaves
            // it up. Only the Close button clears the stored log and hides the dialog.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        CrashLog.clear()
                        crashLog = null
                    }) { Text("Закрыть") }
                },
                title = { Text("Приложение падало") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text(
                            crashLog.orEmpty(),
                            style = MaterialTheme.typography.bodySmall
                                .copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                },
            )
        }

        // Any value other than the four named branches falls through to the else branch and shows
        // HomeScreen.
        var screen by remember { mutableStateOf("home") } // home | servers | add | account | traffic

        // состояние формы добавления / редактирования сервера
        var addName by remember { mutableStateOf("") }
        var addRaw by remember { mutableStateOf("") }
        // icon_self is the default icon key for the form. openAddNew and the scan handler reset
        // the icon to it as well.
        var addIcon by remember { mutableStateOf("icon_self") }
        var addError by remember { mutableStateOf<String?>(null) }
        // null = добавление нового, иначе id редактируемого сервера
        var editingId by remember { mutableStateOf<String?>(null) }
        // Holds the config that startTunnel built while the system VPN consent screen is open,
        // because the launcher callback receives only the result code.
        var pendingConfig by remember { mutableStateOf<String?>(null) }

        // Resets every form field and clears editingId, so the add screen opens in create mode
        // instead of keeping a previous edit's values.
        fun openAddNew() {
            addName = ""
            addRaw = ""
            addIcon = "icon_self"
            addError = null
            editingId = null
            screen = "add"
        }

        // Receives the system VPN consent result. RESULT_OK starts the tunnel with the saved
        // config; any other code, including the user backing out, shows an error.
        val vpnPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // If pendingConfig is null, nothing starts and no error is set.
                pendingConfig?.let { VpnController.start(ctx, it) }
            } else {
                vm.setError("Разрешение VPN не выдано")
            }
        }

        // The notification permission result is ignored, and starting the tunnel neither waits for
        // it nor depends on it.
        val notifPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

        // pendingConfig must be stored before vpnPermLauncher is launched, because the launcher's
        // callback reads it later.
        fun startTunnel(configJson: String) {
            pendingConfig = configJson
            // POST_NOTIFICATIONS became a runtime permission in API 33, so older versions skip the
            // request.
            if (Build.VERSION.SDK_INT >= 33) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // VpnService.prepare returns null when the app already holds VPN consent, so the
            // tunnel starts at once. Otherwise the returned intent shows the system consent
            // dialog, and the start waits for vpnPermLauncher.
            val intent = VpnService.prepare(ctx)
            if (intent != null) vpnPermLauncher.launch(intent)
            else VpnController.start(ctx, configJson)
        }

        fun onToggle() {
            // While the tunnel is active, the toggle acts as a disconnect: it stops the tunnel and
            // leaves the current error as it is.
            if (state.isActive) {
                VpnController.stop(ctx)
                return
            }
            vm.setError(null)
            // The config is built in the composition's coroutine scope. If buildConfig or
            // startTunnel throws, the exception's message is shown through vm.setError, or a
            // fallback text when the message is null.
            scope.launch {
                try {
                    val cfg = vm.buildConfig()
                    startTunnel(cfg)
                } catch (e: Exception) {
                    vm.setError(e.message ?: "Не удалось подключиться")
                }
            }
        }

        // Follows the same pattern as onToggle: clear the error, get a Google ID token, pass it to
        // vm.signIn, and report any exception's message through the view model.
        fun googleSignIn() {
            vm.setError(null)
            scope.launch {
                try {
                    val idToken = GoogleSignInHelper.getIdToken(ctx)
                    vm.signIn(idToken)
                } catch (e: Exception) {
                    vm.setError(e.message ?: "Вход через Google не удался")
                }
            }
        }

        // сканер QR — кладёт содержимое QR в поле конфига формы добавления
        val scanLauncher = rememberLauncherForActivityResult(
            ScanContract()
        ) { result: ScanIntentResult ->
            result.contents?.let {
                // contents is null when the scan is cancelled, and then nothing changes. A result
                // opens the add form in create mode with the scanned text as the raw config, even
                // if an edit was in progress.
                addName = ""
                addRaw = it
                addIcon = "icon_self"
                addError = null
                editingId = null
                screen = "add"
            }
        }

        // Orientation stays unlocked and the beep is off. The result arrives in scanLauncher
        // above.
        fun startScan() {
            val opts = ScanOptions()
                .setOrientationLocked(false)
                .setPrompt("Наведите на QR с конфигом")
                .setBeepEnabled(false)
            scanLauncher.launch(opts)
        }

        // Only one screen is composed at a time. Each callback either changes screen or calls the
        // view model, and the next recomposition swaps the screen.
        when (screen) {
            "servers" -> ServersScreen(
                countries = countries,
                selectedCountry = selectedCountry,
                premium = premium,
                customServers = customServers,
                selectedCustom = selectedCustom,
                onSelectCountry = { country ->
                    vm.selectCountry(country.code)
                    screen = "home"
                },
                onSelectCustom = { server ->
                    vm.selectCustom(server.id)
                    screen = "home"
                },
                onEditCustom = { server ->
                    editingId = server.id
                    addName = server.name
                    addRaw = server.raw
                    addIcon = server.icon
                    addError = null
                    screen = "add"
                },
                onAddServer = ::openAddNew,
                onScan = ::startScan,
                onNeedAuth = { screen = "account" },
                onClose = { screen = "home" },
            )
            "add" -> AddServerScreen(
                isEditing = editingId != null,
                name = addName,
                raw = addRaw,
                icon = addIcon,
                premium = premium,
                error = addError,
                onNameChange = { addName = it },
                onRawChange = { addRaw = it; addError = null },
                onIconChange = { addIcon = it },
                onOpenAccount = { screen = "account" },
                onScan = ::startScan,
                onSave = {
                    val editing = editingId
                    if (editing != null) {
                        // Editing updates only the name and icon through updateCustom, then
                        // returns to the server list.
                        vm.updateCustom(editing, addName, addIcon)
                        screen = "servers"
                    } else {
                        try {
                            // addCustom parses the new server. If it throws, the screen stays on
                            // the form and shows the message, or the parse-failure fallback, as
                            // addError until onRawChange clears it.
                            vm.addCustom(addName, addRaw, addIcon)
                            screen = "home"
                        } catch (e: Exception) {
                            addError = e.message ?: "Не удалось разобрать конфиг"
                        }
                    }
                },
                onDelete = { editingId?.let(vm::removeCustom); screen = "servers" },
                onBack = { screen = "servers" },
            )
            "account" -> AccountScreen(
                signedIn = signedIn,
                premium = premium,
                busy = busy,
                error = error,
                onGoogleSignIn = ::googleSignIn,
                onRedeem = vm::redeem,
                onSignOut = vm::signOut,
                onBack = { vm.setError(null); screen = "home" },
            )
            "traffic" -> TrafficScreen(
                mode = mode,
                exclude = trafficExcludeDomains,
                include = trafficIncludeDomains,
                analyticsEnabled = analyticsEnabled,
                analyticsDomains = analyticsDomains,
                sort = vm.analytics.sort,
                vpnActive = state.isActive,
                onMode = vm::setMode,
                onAddDomain = vm::addDomain,
                onRemoveDomain = vm::removeDomain,
                onSetAnalytics = vm::setAnalyticsEnabled,
                onSort = vm::setSort,
                onClear = vm::clearAnalytics,
                onApply = { vm.applyAndReconnect(ctx) },
                onClose = { screen = "home" },
                // Keyed on the lists: the checks read no state, yet a row's dots follow a list change.
                covered = remember(trafficExcludeDomains, trafficIncludeDomains) { { d, m -> vm.covered(d, m) } },
                contains = remember(trafficExcludeDomains, trafficIncludeDomains) { { d, m -> vm.contains(d, m) } },
            )
            else -> HomeScreen(
                vpnState = state,
                premium = premium,
                activeServer = run {
                    // A selected custom server takes precedence over a country. If its id is
                    // missing from customServers, activeServer becomes null instead of falling
                    // back to the country.
                    if (selectedCustom != null) {
                        customServers.firstOrNull { it.id == selectedCustom }?.let {
                            ActiveServerUi(
                                imageRes = ServerAssets.iconRes(it.icon),
                                flag = "🥒",
                                name = it.name,
                                isCustom = true,
                            )
                        }
                    } else if (selectedCountry != null && premium) {
                        // A country is shown only for premium users: a selectedCountry with
                        // premium false gives a null activeServer. An empty flag falls back to the
                        // cucumber emoji used for custom servers.
                        countries.firstOrNull { it.code == selectedCountry }?.let {
                            ActiveServerUi(
                                imageRes = ServerAssets.countryImage(it.code),
                                flag = it.flag.ifEmpty { "🥒" },
                                name = it.name,
                                isCustom = false,
                            )
                        }
                    } else null
                },
                connInfo = connectionInfo,
                error = error,
                onToggle = ::onToggle,
                onServers = { screen = "servers" },
                onAccount = { screen = "account" },
                onTraffic = { screen = "traffic" },
                onScan = ::startScan,
            )
        }
    }
}
