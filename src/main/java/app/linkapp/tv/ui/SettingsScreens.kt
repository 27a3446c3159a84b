/*
 * Three Compose for TV screens: a settings list, a consent choice between bandwidth sharing and
 * ads, and a device setup checklist. Each screen reads its state from the AppContainer, either as
 * stored preference flows or as the monetization mode. Each writes changes by launching suspend
 * calls in a composition-scoped coroutine, so the UI changes only when the collected flows emit
 * again. Navigation goes through Nav: settings opens setup, consent and privacy, agreeing on the
 * consent screen continues to setup, and declining goes home. The private helpers SettingRow, Step
 * and OnOff share one layout, with text filling the left side and an action on the right.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text

import app.linkapp.tv.AppContainer
import app.linkapp.tv.install.DeviceInfo
import app.linkapp.tv.install.Platform
import app.linkapp.tv.monetization.Mode

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

/** Settings: install options, bandwidth sharing, and links to device setup and the privacy policy. */
@Composable
fun SettingsScreen(c: AppContainer, nav: Nav) {
    // Tied to this composition, so a launched preference write is cancelled if the screen leaves
    // composition before it finishes.
    val scope = rememberCoroutineScope()
    // An initial value of true makes both toggles show On for the first frames, until the stored
    // value arrives.
    val autoDelete by c.local.autoDeleteApk.collectAsState(initial = true)
    val hideIncompatible by c.local.hideIncompatible.collectAsState(initial = true)
    // null stands for a record that has not loaded yet.
    val consent by c.local.consent.collectAsState(initial = null)
    // No initial value is passed, so mode must be a StateFlow that already holds a current value.
    val mode by c.monetization.mode.collectAsState()
    // The key "setup" matches the key of the Device setup Open button further down.
    val focus = rememberFocusMemory("setup")
    // Keyed on Unit, so settle runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { focus.settle() }

    Column(
        Modifier
            .fillMaxSize()
            .padding(pagePadding)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { SectionHeader("Settings") }
            // Every focusable control is registered under its own string key through
            // focus.remembered.
            OutlinedButton(onClick = { nav.back() }, modifier = focus.remembered(Modifier, "back")) { Text("Done") }
        }

        SettingRow(
            title = "Device setup",
            subtitle = "Allow installs and check sideloading on this device"
        ) {
            Button(onClick = { nav.setup() }, modifier = focus.remembered(Modifier, "setup")) { Text("Open") }
        }

        SettingRow("Delete APK after install", "Keeps storage free on small devices") {
            OnOff(autoDelete, focus.remembered(Modifier, "autodelete")) {
                // The value passed in is the negation that OnOff computes, so the label flips only
                // after the stored flow emits the new value.
                scope.launch { c.local.setAutoDeleteApk(it) }
            }
        }
        SettingRow("Hide apps that can't run here", "Based on Android version and processor type") {
            OnOff(hideIncompatible, focus.remembered(Modifier, "hide")) {
                scope.launch { c.local.setHideIncompatible(it) }
            }
        }

        // The row shows the sharing state only when the monetization mode is SHARING; every other
        // mode reads as off.
        val sharing = mode == Mode.SHARING
        // since stays null unless a consent record exists and is marked decided; otherwise its
        // decision time is formatted as a date in the default locale.
        val since = consent?.takeIf { it.decided }?.let {
            DateFormat.getDateInstance().format(Date(it.decidedAtMillis))
        }
        SettingRow(
            title = "Share unused internet (residential proxy)",
            subtitle = if (sharing) "On${since?.let { " since $it" }.orEmpty()}. Turn off anytime; ads are shown instead."
            else "Off. Turn on to use the app without ads."
        ) {
            // Both branches register their button under the same "proxy" key, so the remembered
            // focus points to whichever button is currently shown.
            if (sharing) {
                Button(
                    onClick = {
                        scope.launch {
                            settingsScreenConsentOff(c)
                        }
                    },
                    modifier = focus.remembered(Modifier, "proxy")
                ) { Text("Turn off") }
            } else {
                // Turning sharing on never writes the mode here; the user has to go through the
                // consent screen.
                Button(onClick = { nav.consent() }, modifier = focus.remembered(Modifier, "proxy")) { Text("Turn on") }
            }
        }

        SettingRow(
            title = "Privacy policy",
            subtitle = "What the app collects and how bandwidth sharing works"
        ) {
            OutlinedButton(onClick = { nav.privacy() }, modifier = focus.remembered(Modifier, "privacy")) { Text("Read") }
        }

        Text("Version 0.1.1", color = Palette.muted)
    }
}

/**
 * The text column has weight 1f, so it takes all the width the action leaves and pushes the action
 * to the right edge.
 */
@Composable
private fun SettingRow(title: String, subtitle: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        action()
    }
}

/** Lets the user choose between sharing unused bandwidth and seeing ads. */
@Composable
fun ConsentScreen(c: AppContainer, nav: Nav) {
    val scope = rememberCoroutineScope()
    // The requester is attached only to the agree button, so that button gets the initial focus.
    val focus = remember { FocusRequester() }
    // runCatching covers requestFocus throwing an exception when the requester is not yet attached
    // to a laid-out node.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Column(Modifier.fillMaxSize().padding(horizontal = 96.dp, vertical = 40.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(
            "Keep the app free",
            "Choose how you support it. You can change this anytime in Settings."
        )
        Column(Modifier.widthIn(max = 820.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Option 1: Share unused internet (no ads)", color = Palette.text, style = MaterialTheme.typography.titleMedium)
            Text(
                "If you agree, this device will be used as a residential proxy: our partner's verified business customers may route some of their internet traffic through your connection and your IP address. This only uses spare bandwidth, does not access your files, apps or personal data, and stops as soon as you turn it off.",
                color = Palette.text
            )
            Text(
                "• Off by default; nothing is shared unless you press \"I agree\".\n• Turn it off anytime in Settings; it stops immediately.\n• Customers are identity-verified (KYC) businesses.\n• Your own traffic is not inspected. Details are in the privacy policy below.",
                color = Palette.muted
            )
            Spacer(Modifier.height(8.dp))
            Text("Option 2: See ads", color = Palette.text, style = MaterialTheme.typography.titleMedium)
            Text("Nothing is shared. Ads are shown in the app.", color = Palette.muted)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Navigation to setup happens only after consent is stored, and it is skipped if
            // the scope is cancelled first.
            OutlinedButton(
                onClick = { scope.launch { c.local.setConsent(true); nav.setup() } },
                modifier = Modifier.focusRequester(focus)
            ) { Text("I agree, keep the app free") }
            // Declining finishes its call before going home instead of going back to the previous
            // screen.
            Button(onClick = { scope.launch { c.local.setConsent(false); nav.section(Section.HOME) } }) { Text("See ads instead") }
            OutlinedButton(onClick = { nav.privacy() }) { Text("Privacy policy") }
        }
    }
}

@Composable
fun SetupScreen(c: AppContainer, nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The platform is detected once and kept for as long as this screen stays in composition.
    val platform = remember { DeviceInfo.platform(ctx) }

    // Re-check permissions whenever we come back from system settings.
    var tick by remember { mutableIntStateOf(0) }
    // The block runs on every ON_RESUME, including the first. Bumping tick invalidates the two
    // remember(tick) values below, so the permission checks run again after the user comes back
    // from system settings. The empty onPauseOrDispose is required by the API.
    LifecycleResumeEffect(Unit) { tick++; onPauseOrDispose { } }
    val canInstall = remember(tick) { DeviceInfo.canInstallPackages(ctx) }
    val devOn = remember(tick) { DeviceInfo.developerOptionsEnabled(ctx) }
    // A value of 0L means the timer has not been started, and both branches below test for that.
    val advancedStarted by c.local.advancedFlowStartedAt.collectAsState(initial = 0L)

    Column(
        Modifier
            .fillMaxSize()
            .padding(pagePadding)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                val s = when (platform) {
                    Platform.FIRE_OS -> "Fire TV (Fire OS)"
                    Platform.GOOGLE_TV -> "Google TV"
                    Platform.ANDROID_TV -> "Android TV"
                    Platform.PHONE -> "Android phone or tablet"
                }
                SectionHeader("Device setup", s)
            }
            OutlinedButton(onClick = { nav.back() }) { Text("Done") }
        }

                // The Open button appears only while the install permission is missing.
                // runCatching keeps a failed startActivity, such as an intent that nothing
                // handles, from crashing the screen.
                Step(1, "Allow this app to install apps",
            done = canInstall,
            body = if (canInstall) "Allowed" else "Turn on \"Install unknown apps\" for this app.") {
            if (!canInstall) Button(onClick = {
                runCatching { ctx.startActivity(DeviceInfo.unknownSourcesIntent(ctx)) }
            }) { Text("Open") }
        }

        // On Fire OS, step 2 needs only Developer options; every other platform gets the 24-hour
        // sideloading step instead.
        if (platform == Platform.FIRE_OS) {
            Step(2, "Developer options (Fire TV)",
                done = devOn,
                body = if (devOn) "Developer options are on"
                       else "Settings > My Fire TV > About, then press the device name 7 times.") {
                if (!devOn) Button(onClick = {
                    runCatching { ctx.startActivity(DeviceInfo.deviceInfoSettingsIntent()) }
                }) { Text("Open settings") }
            }
        } else {
            val started = advancedStarted
            // Elapsed whole hours, rounded down by integer division by the milliseconds in an
            // hour. For example, a timer started 5.5 hours ago gives hours 5 and remaining 19. One
            // started 30 hours ago gives hours 30, and remaining is clamped from -6 to 0. An
            // unstarted timer gives -1 and 24.
            val hours = if (started > 0) ((System.currentTimeMillis() - started) / 3_600_000L).toInt() else -1
            val remaining = if (hours >= 0) (24 - hours).coerceAtLeast(0) else 24
            // The step counts as done only when the timer was started and at least 24 whole hours
            // have passed.
            Step(2, "Google's sideloading check (once per device)",
                done = started > 0 && remaining == 0,
                body = "Some apps come from developers not verified by Google. To allow them, Android asks for a one-time setup: turn on Developer options, open the \"Install unverified apps\" setting, restart, then wait 24 hours. " +
                    if (started > 0) "Started ${hours}h ago; about ${remaining}h left." else "Only needed if an install is blocked.") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Until Developer options are on, the button opens device info; once they are
                    // on, it opens the developer settings.
                    if (!devOn) Button(onClick = {
                        runCatching { ctx.startActivity(DeviceInfo.deviceInfoSettingsIntent()) }
                    }) { Text("Open device info") }
                    else Button(onClick = {
                        runCatching { ctx.startActivity(DeviceInfo.developerSettingsIntent()) }
                    }) { Text("Open developer options") }
                    // The start button appears only while no start time is stored, and no button
                    // here resets the timer after it starts.
                    if (started == 0L) OutlinedButton(onClick = { scope.launch { setupScreenAdvancedFlow(c) } }) {
                        Text("Start 24h timer")
                    }
                }
            }
        }
    }
}

/**
 * A finished step swaps its number for an accent-coloured check mark. The fixed 48 dp column keeps
 * every title aligned, whichever one is shown.
 */
@Composable
private fun Step(n: Int, title: String, body: String, done: Boolean, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (done) "✓" else "$n",
            Modifier.width(48.dp),
            color = if (done) Palette.accent else Palette.muted,
            style = MaterialTheme.typography.headlineSmall
        )
        Column(Modifier.weight(1f).padding(end = 16.dp)) {
            Text(title, color = Palette.text, style = MaterialTheme.typography.titleMedium)
            Text(body, color = Palette.muted)
        }
        action()
    }
}

/**
 * OnOff holds no state: it reports the negation of on and leaves storing it to the caller. The
 * fixed 96 dp width, added after the caller's modifier, stops the button from changing size when
 * its label switches.
 */
@Composable
private fun OnOff(on: Boolean, modifier: Modifier, onChange: (Boolean) -> Unit) {
    OutlinedButton(onClick = { onChange(!on) }, modifier = modifier.width(96.dp)) {
        Text(if (on) "✓ On" else "Off")
    }
}
