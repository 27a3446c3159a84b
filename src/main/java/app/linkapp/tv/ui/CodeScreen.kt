/*
 * Lets the user type a store code, or in dlMode a numeric code or APK link, on an on-screen or
 * remote number pad and then opens it. CodeScreen keeps all input in remembered MutableState
 * values and passes them to openStore. openStore either hands off to openDownloader or normalizes
 * the code and resolves it through the API in a coroutine. A PIN error sets pinFor, which starts a
 * PIN phase; the next OK resends that same normalized code with the typed PIN. On success the
 * store and its token are saved, the code is added to recents, input is cleared and the store
 * opens; dlMode instead queues a direct install and opens downloads.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import app.linkapp.tv.AppContainer
import app.linkapp.tv.BuildConfig
import app.linkapp.tv.core.StoreCode
import app.linkapp.tv.data.ApiException
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.SavedStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CodeScreen(c: AppContainer, nav: Nav, prefill: String = "") {
    val scope = rememberCoroutineScope()
    // Starts as an empty list until the flow emits, so the Recent row stays hidden until then.
    val recent by c.local.recentCodes.collectAsState(initial = emptyList())
    val code = remember { mutableStateOf(prefill) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A non-null value starts the PIN phase. It holds the normalized code that needs a PIN, so
    // digits go to pin and OK resends this code.
    val pinFor = remember { mutableStateOf<String?>(null) } // code awaiting PIN
    val pin = remember { mutableStateOf("") }

    // Phone layout (portrait or narrow multi-window): the help column drops
    // below the pad instead of sitting beside it.
    val compact = isCompact()
    val dlMode = remember { mutableStateOf(false) }  // Downloader mode on Code screen
    val context = LocalContext.current
    // "key:1" matches the id NumPad gives the "1" button through Modifier.remembered("key:$k").
    val focus = rememberFocusMemory("key:1")
    LaunchedEffect(Unit) { focus.settle() }
    // Bumped on every mode switch so focus goes back to the "1" key.
    val modeSwitches = remember { mutableStateOf(0) }
    // Keyed on the counter so it reruns on each mode switch. The > 0 check skips the first
    // composition, which settle() already handles. The 50 ms delay lets the new mode's buttons
    // compose before focus is asked for, and runCatching drops any failure of requestFocus.
    LaunchedEffect(modeSwitches.value) {
        if (modeSwitches.value > 0) {
            delay(50)
            runCatching { focus.requester("key:1").requestFocus() }
        }
    }
    // At most three items go in a row: the pad column, the optional spacer and the help column. In
    // compact mode each goes on its own row, and the spacer is not emitted there.
    FlowRow(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) 16.dp else 48.dp, vertical = if (compact) 16.dp else 27.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        // Phone: input + pad and the help stack vertically; TV keeps them side by side.
        maxItemsInEachRow = if (compact) 1 else 3,
    ) {
        Column(Modifier.width(360.dp)) {
            SectionHeader(
                if (dlMode.value) "Downloader code" else "Enter a store code",
                if (dlMode.value) "A Downloader code or any APK link" else "Numbers or a store name",
            )
            // This is read at composition, so the onOk lambda below uses the PIN target as it
            // stood when the pad was last composed.
            val target = pinFor.value
            val isPinPhase = target != null
            val shown = if (isPinPhase) pin.value else code.value
            Surface(
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(12.dp),
                colors = SurfaceDefaults.colors(containerColor = Palette.surface),
            ) {
                Row(Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = when {
                            // The PIN is masked with one asterisk per digit, so "1234" shows as
                            // "****".
                            isPinPhase -> "*".repeat(shown.length)
                            dlMode.value && shown.isEmpty() -> "Code or link"
                            else -> shown
                        },
                        color = if (!isPinPhase && dlMode.value && shown.isEmpty())
                            Palette.muted else Palette.text,
                        fontSize = if (dlMode.value && !isPinPhase) 16.sp else 28.sp,
                    )
                }
            }
            error.value?.let { Message(it, Palette.danger) }
            Spacer(Modifier.height(12.dp))
            // Typed input is capped at 8 characters for a PIN, 40 for a store code and 400 in
            // dlMode. In the PIN phase, OK passes the stored target as rawCode and the PIN as
            // pinValue. Even an empty PIN is a non-null pinValue, so it skips the dlMode branch in
            // openStore.
            NumPad(
                focus,
                onDigit = { d ->
                    if (isPinPhase) pin.value = (pin.value + d).take(8)
                    else code.value = (code.value + d).take(if (dlMode.value) 400 else 40)
                },
                onDelete = {
                    if (isPinPhase) pin.value = pin.value.dropLast(1)
                    else code.value = code.value.dropLast(1)
                },
                onOk = {
                    if (target != null) openStore(scope, dlMode, c, nav, error, code, busy, pinFor, pin, target, pin.value)
                    else openStore(scope, dlMode, c, nav, error, code, busy, pinFor, pin, code.value)
                },
                busy = busy.value,
            )
            // Recents are only shown in store mode. Tapping one fills the field and opens it with
            // no PIN, even during a PIN phase; like OK, it is ignored while a request is running.
            if (recent.isNotEmpty() && !dlMode.value) {
                Spacer(Modifier.height(12.dp))
                Text("Recent", color = Palette.muted)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(recent) { rc ->
                        Button(onClick = {
                            if (!busy.value) { code.value = rc; openStore(scope, dlMode, c, nav, error, code, busy, pinFor, pin, rc) }
                        }) { Text(rc, fontSize = 14.sp) }
                    }
                }
            }
        }
        if (!compact) Spacer(Modifier.width(64.dp))
        // weight(1f) lets the help column take the row width left beside the fixed 360 dp pad
        // column.
        Column(
            Modifier.weight(1f).padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (dlMode.value) {
                Text("Have a Downloader code?", color = Palette.text, style = MaterialTheme.typography.titleLarge)
                Text(
                    "Type the code from a video or website and we download the app for you, with the same safety checks as store apps. You can also type a full link to an APK file.",
                    color = Palette.muted,
                )
                Text("You always see the system install screen before anything is installed.", color = Palette.muted)
                Spacer(Modifier.height(8.dp))
                // Bumping modeSwitches sends focus back to the "1" key after the layout changes.
                Button(
                    onClick = {
                        dlMode.value = false; code.value = ""; error.value = null; modeSwitches.value++
                    },
                    modifier = with(focus) { Modifier.remembered("mode") },
                ) { Text("Back to store codes") }
                OutlinedButton(onClick = nav::back, modifier = with(focus) { Modifier.remembered("back") }) {
                    Text("Other options")
                }
            } else {
                Text("Where do I find a code?", color = Palette.text, style = MaterialTheme.typography.titleLarge)
                Text(
                    "Store owners share their code on YouTube, websites and social media. A code is a number (like 48213) or a store name.",
                    color = Palette.muted,
                )
                Text("Tip: press the number keys on your remote to type.", color = Palette.muted)
                Text("Some stores are private and ask for a PIN after the code.", color = Palette.muted)
                Spacer(Modifier.height(8.dp))
                // Entering dlMode also ends any PIN phase, so that OK takes the download path.
                // Both mode buttons use the focus id "mode", so remembered focus lands on
                // whichever one is shown.
                Button(
                    onClick = {
                        dlMode.value = true; pinFor.value = null; pin.value = ""; code.value = ""; error.value = null
                        modeSwitches.value++
                    },
                    modifier = with(focus) { Modifier.remembered("mode") },
                ) { Text("Use a Downloader code") }
                OutlinedButton(onClick = nav::back, modifier = with(focus) { Modifier.remembered("back") }) {
                    Text("Other options")
                }
            }
        }
    }
}

@Composable
private fun NumPad(focus: FocusMemory, onDigit: (String) -> Unit, onDelete: () -> Unit, onOk: () -> Unit, busy: Boolean) {
    // Number, delete and enter keys from the remote go to the same callbacks
    // as the on-screen buttons; handled keys are consumed.
    val rows = listOf(listOf("1","2","3"),listOf("4","5","6"),listOf("7","8","9"),listOf("⌫","0","OK"))
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.onPreviewKeyEvent { ev ->
            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (ev.key) {
                Key.Zero -> { onDigit("0"); true }
                Key.One -> { onDigit("1"); true }
                Key.Two -> { onDigit("2"); true }
                Key.Three -> { onDigit("3"); true }
                Key.Four -> { onDigit("4"); true }
                Key.Five -> { onDigit("5"); true }
                Key.Six -> { onDigit("6"); true }
                Key.Seven -> { onDigit("7"); true }
                Key.Eight -> { onDigit("8"); true }
                Key.Nine -> { onDigit("9"); true }
                Key.Backspace, Key.Delete -> { onDelete(); true }
                // While busy, Enter is still consumed but does not fire a second request.
                Key.Enter, Key.NumPadEnter -> { if (!busy) onOk(); true }
                else -> false
            }
        },
    ) {
        for (row in rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (k in row) {
                    // OK is ignored and shows "…" while a request is running.
                    Button(
                        onClick = { when (k) { "⌫" -> onDelete(); "OK" -> if (!busy) onOk(); else -> onDigit(k) } },
                        modifier = with(focus) { Modifier.remembered("key:$k") }.size(104.dp, 56.dp),
                    ) { Text(if (k == "OK" && busy) "…" else k, Modifier.fillMaxWidth(), fontSize = 20.sp, textAlign = TextAlign.Center) }
                }
            }
        }
    }
}

// Downloader mode on the Code screen: a 4-9 digit code becomes a short link under
// BuildConfig.DOWNLOADER_BASE; a URL or bare domain is used as a direct APK link.
private fun openDownloader(c: AppContainer, nav: Nav, error: MutableState<String?>, code: MutableState<String>, raw: String) {
    val v = raw.trim()
    val url = when {
        v.matches(Regex("""\d{4,9}""")) -> BuildConfig.DOWNLOADER_BASE + v
        Regex("""^https?://""", RegexOption.IGNORE_CASE).containsMatchIn(v) -> v
        v.contains('.') && !v.contains(' ') -> "https://$v"
        else -> null
    } ?: run { error.value = "Enter a Downloader code (numbers) or a link"; return }
    error.value = null
    c.installs.enqueue(
        AppListing(
            id = "dl:$url", storeId = "direct",
            title = if (v.all { it.isDigit() }) "Downloader code $v" else url.substringAfter("://").substringBefore('?').take(60),
            downloadUrl = url,
        )
    )
    // The field is cleared only after a link has been queued. On error the typed text stays so it
    // can be edited.
    code.value = ""
    nav.downloads()
}

/**
 * Both the pad and the recent buttons open codes through this function. All screen state comes in
 * as MutableState, so results written here show up in CodeScreen on the next recomposition.
 */
private fun openStore(scope: CoroutineScope, dlMode: MutableState<Boolean>, c: AppContainer, nav: Nav, error: MutableState<String?>,
    code: MutableState<String>, busy: MutableState<Boolean>, pinFor: MutableState<String?>, pin: MutableState<String>,
    rawCode: String, pinValue: String? = null) {
    // Downloader mode short-circuits the store pipeline (an APK link has no PIN step).
    if (dlMode.value && pinValue == null) { openDownloader(c, nav, error, code, rawCode); return }
    // If the code does not normalize, only the error is shown and no request is sent.
    val norm = StoreCode.normalize(rawCode) ?: run { error.value = "Enter a store code (numbers) or a store name"; return }
    // busy is set before launch, so the pad's OK is blocked right away, not only once the
    // coroutine starts.
    busy.value = true; error.value = null
    scope.launch {
        try {
            // pinValue is null on the first try and holds the typed PIN during the PIN phase.
            val r = c.api.resolveStore(norm, pinValue)
            // The returned token is saved with the store id, code, name and icon.
            c.local.saveStore(SavedStore(r.store.id, r.store.code, r.store.name, r.token, r.store.iconUrl))
            c.local.addRecentCode(norm)
            // A success ends any PIN phase and clears both fields before navigating.
            pinFor.value = null; pin.value = ""; code.value = ""
            nav.store(r.store.id, replaceCurrent = true)
        } catch (e: ApiException) {
            // "pin_required" enters the PIN phase with no message, and "pin_invalid" also shows
            // "Wrong PIN". The typed PIN is kept either way. The other errors leave pinFor as it
            // was.
            when (e.error) {
                "rate_limited" -> error.value = "Too many attempts. Try again in a minute."
                "pin_invalid", "pin_required" -> { pinFor.value = norm; if (e.error == "pin_invalid") error.value = "Wrong PIN" }
                "not_found" -> error.value = "No store with that code"
                else -> error.value = e.message
            }
        } catch (e: Exception) {
            // ApiException is caught above, so this branch handles every other exception and
            // reports it as a connection failure.
            error.value = "Can't reach the server. Check the internet connection."
        } finally { busy.value = false }
    }
}
