/*
 * The small shared pieces the screens call: messages, panels, buttons, icons, list rows, the
 * rail's icon and label, the downloads and my-apps rows, and the store search and paging helpers.
 */
package app.linkapp.tv.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Card
import androidx.tv.material3.CardColors
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import app.linkapp.tv.AppContainer
import app.linkapp.tv.core.Bytes
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.SavedStore
import app.linkapp.tv.data.SortOrder
import app.linkapp.tv.data.Store
import app.linkapp.tv.install.InstallTask
import app.linkapp.tv.install.InstalledApp
import app.linkapp.tv.install.TaskState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Text sizes in sp. */
object Tokens {
    /**
     * Plain Ints rather than sp values, so each use converts with .sp, as Message and RowCard do
     * with Tokens.body.sp.
     */
    const val title = 24
    const val body = 17
    const val read = 26
    const val meta = 14
}

/**
 * Turns a bare Int into Dp with no scaling of its own, e.g. dpx(12) is 12.dp.
 */
fun dpx(n: Int): Dp = n.dp

val rowContentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp)

/**
 * The platform's sans-serif family; no font file is loaded for it.
 */
val grotesk: FontFamily = FontFamily.SansSerif

@Composable
fun Message(text: String, color: Color = Palette.muted) {
    // Muted colour unless the caller passes another, with 12dp above and below so stacked messages
    // stay apart.
    Text(text, color = color, fontSize = Tokens.body.sp, modifier = Modifier.padding(vertical = 12.dp))
}

@Composable
fun Panel(title: String, body: String) {
    // Background comes before padding in the chain, so the rounded surface spans the 20dp inset
    // and the text sits inside it; swapping the two would shrink the fill to the text.
    Column(Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(16.dp)).padding(20.dp)) {
        Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = Palette.muted)
    }
}

@Composable
fun InfoBanner(text: String) {
    // Same order as Panel: the warn fill with 12dp corners covers the full width including the
    // 14dp inset, and the text is ink on it.
    Text(text, color = Palette.ink, modifier = Modifier.fillMaxWidth().background(Palette.warn, RoundedCornerShape(12.dp)).padding(14.dp))
}

@Composable
fun Badge(text: String, color: Color) {
    // The fill hugs the text plus a 6dp by 2dp inset; the caller picks the fill colour while the
    // text is always ink.
    Text(text, color = Palette.ink, fontSize = 11.sp, modifier = Modifier.background(color, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
}

/** A placeholder tile in the accent colour with the title's first letter; icons are not fetched. */
@Composable
fun AppIcon(url: String?, title: String, sizeDp: Int) {
    // Corners are a fifth of the size and the letter half of it, both by integer division: sizeDp
    // 48 gives 9dp corners and a 24sp letter. url is not read, and an empty title leaves the tile
    // blank because take(1) yields an empty string.
    Box(Modifier.size(sizeDp.dp).background(Palette.violet, RoundedCornerShape((sizeDp / 5).dp)), contentAlignment = Alignment.Center) {
        Text(title.take(1).uppercase(), color = Palette.text, fontSize = (sizeDp / 2).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GhostButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // A plain pass-through to OutlinedButton, so enabled and modifier behave exactly as they do
    // there.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

@Composable
fun Btn(label: String, onClick: () -> Unit) {
    Button(onClick = onClick) { Text(label) }
}

/** Card colours for a chip-like card; selected ones are filled with the accent. */
@Composable
fun btn(selected: Boolean): CardColors = CardDefaults.colors(
    containerColor = if (selected) Palette.accent else Palette.surface,
    contentColor = if (selected) Palette.accentDark else Palette.text,
    focusedContainerColor = Palette.text,
    focusedContentColor = Palette.bg,
)

@Composable
fun RowCard(title: String, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Always passes false, so every row card rests on the surface colour and only turns to
    // background-coloured text on a text-coloured fill while focused.
    Card(onClick = onClick, modifier = modifier, colors = btn(false)) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontSize = Tokens.body.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, fontSize = Tokens.meta.sp)
        }
    }
}

@Composable
fun AppRow(apps: List<AppListing>, onPick: (String) -> Unit, contentPadding: PaddingValues) {
    // Items are keyed by listing id, so focus and item state follow an app when the list changes;
    // the ids must be unique, since a lazy list rejects a repeated key.
    LazyRow(contentPadding = contentPadding, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // onPick gets the id rather than the listing, so the caller looks the app up or navigates
        // by id.
        items(apps, key = { it.id }) { a -> AppCard(a) { onPick(a.id) } }
    }
}

@Composable
fun AppListItem(app: AppListing, focusKey: FocusRequester, onOpen: () -> Unit, incompatible: String?) {
    // The requester is attached to the card so a screen can move focus onto this item; a non-null
    // reason is handed to the card as its note.
    AppCard(app, Modifier.focusRequester(focusKey), note = incompatible, onClick = onOpen)
}

/** Text that shows its first lines until opened. */
@Composable
fun ShowMoreText(title: String, text: String) {
    // Kept with remember, so the open state lasts while the item stays composed and starts closed
    // again once it leaves.
    var open by remember { mutableStateOf(false) }
    Column {
        SectionHeader(title)
        // Collapsed to four lines; the toggle is shown even when the text already fits in four.
        Text(text, color = Palette.text, maxLines = if (open) Int.MAX_VALUE else 4)
        GhostButton(onClick = { open = !open }) { Text(if (open) "Show less" else "Show more") }
    }
}

@Composable
fun NavIcon(section: Section) {
    // The label doubles as the content description, which is the text the test driver reads from
    // the icon, so a rail entry's text includes its label twice.
    Icon(section.icon, contentDescription = section.label)
}

@Composable
fun NavLabel(section: Section) {
    Text(section.label, maxLines = 1)
}

/** Primary action, favourite and report buttons on the app page. */
@Composable
fun AppDetailActions(
    compact: Boolean,
    ui: AppDetailUi,
    onSave: () -> Unit,
    onReport: () -> Unit,
    onPrimary: () -> Unit,
    requester: FocusRequester,
    primaryFocused: MutableState<Boolean>,
) {
    // Focus changes are written into primaryFocused, so the caller can tell whether the primary
    // button holds focus.
    Button(
        onClick = onPrimary,
        modifier = Modifier.focusRequester(requester).onFocusChanged { primaryFocused.value = it.isFocused },
    ) { Text(ui.primary.label) }
    // Once saved the full label shows in any layout; unsaved, the compact layout shows just the
    // empty star.
    GhostButton(onClick = onSave) { Text(if (ui.saved) "★ Saved" else if (compact) "☆" else "☆ Save") }
    // Disabled once a report is sent, so this screen cannot send a second one.
    GhostButton(onClick = onReport, enabled = !ui.reported) { Text(if (ui.reported) "Report sent" else "Report") }
}

/** A saved store; OK opens it and a long press removes it. */
@Composable
fun StoreTile(s: SavedStore, focus: FocusMemory, scope: CoroutineScope, c: AppContainer, nav: Nav) {
    // The focus key is "s" plus the store id, e.g. "s7" for id 7; the long-press removal runs in
    // the given scope, and OK navigates to the store.
    StoreCard(
        name = s.name, code = s.code, iconUrl = s.iconUrl,
        modifier = focus.remembered(Modifier, "s${s.id}"),
        onLongClick = { scope.launch { c.local.removeStore(s.id) } },
    ) { nav.store(s.id) }
}

/** One install task: its state or progress, and Cancel while it runs. */
@Composable
fun DownloadsItem(task: InstallTask, c: AppContainer) {
    Row(Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(14.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(task.listing.iconUrl, task.listing.title, 48)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(task.listing.title, color = Palette.text, fontSize = Tokens.body.sp)
            // While downloading, the percent is truncated, e.g. progress 0.375 shows 37%; any
            // other state shows its enum name in sentence case, so WAITING_FOR_USER reads "Waiting
            // for user".
            val state = if (task.state == TaskState.DOWNLOADING)
                "Downloading ${(task.progress * 100).toInt()}% · ${Bytes.human(task.downloaded)}"
            else task.state.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
            // The task message is appended only when it differs from the state text, so it is
            // never shown twice; FAILED tasks are drawn in the danger colour.
            Text(listOfNotNull(state, task.message?.takeIf { it != state }).joinToString(" · "), color = if (task.state == TaskState.FAILED) Palette.danger else Palette.muted)
            if (task.state == TaskState.DOWNLOADING) ProgressBar(task.progress)
        }
        // Cancel appears only for queued or running tasks and cancels by listing id.
        if (task.active) GhostButton(onClick = { c.installs.cancel(task.listing.id) }) { Text("Cancel") }
    }
}

/** One installed app with its update, launch, ignore and uninstall actions. */
@Composable
fun MyAppsItem(app: InstalledApp, updates: Map<String, AppListing>, c: AppContainer, scope: CoroutineScope, ctx: Context) {
    // A listing in updates under this package name is what turns on the Update button and the
    // "Update to" note.
    val update = updates[app.packageName]
    Row(Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(14.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(null, app.label, 48)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(app.label, color = Palette.text, fontSize = Tokens.body.sp)
            // Null parts drop out before joining, and a zero size becomes an empty string and then
            // null, e.g. "Version 0.5 · Update to 1.2" with no size.
            Text(listOfNotNull(app.versionName?.let { "Version $it" }, update?.versionName?.let { "Update to $it" }, Bytes.human(app.sizeBytes).ifEmpty { null })
                .joinToString(" · "), color = Palette.muted)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Queues the newer listing through the same install queue a fresh install uses.
            if (update != null) Button(onClick = { c.installs.enqueue(update) }) { Text("Update") }
            // Open is offered only when the package has a launch intent.
            if (app.hasLaunchIntent) GhostButton(onClick = LaunchAppAction(ctx, app)) { Text("Open") }
            GhostButton(onClick = ToggleIgnoredUpdateAction(scope, c, app)) { Text("Ignore updates") }
            GhostButton(onClick = UninstallAppAction(ctx, app)) { Text("Uninstall") }
        }
    }
}

/** A store picked from search: resolved and saved, or sent to code entry when it needs a PIN. */
suspend fun openStoreFromSearch(nav: Nav, store: Store, c: AppContainer) {
    // Tries the code with no PIN first; any failure, a required PIN included, sends the user to
    // code entry for that code.
    val r = runCatching { c.api.resolveStore(store.code, null) }.getOrNull() ?: return nav.code(store.code)
    // The token from the response is saved with the store, so later loads of its apps can send it.
    c.local.saveStore(SavedStore(r.store.id, r.store.code, r.store.name, r.token, r.store.iconUrl))
    nav.store(r.store.id)
}

/** Shares a link to a store. */
object Share {
    /**
     * Trailing slashes are trimmed first, so an endpoint with or without one gives a single slash
     * before "s/".
     */
    fun storeUrl(endpoint: String, code: String) = endpoint.trimEnd('/') + "/s/" + code

    fun share(ctx: Context, title: String, url: String, link: Boolean) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, if (link) url else "$title\n$url")
        // The chooser is started as a new task, which lets a context that is not an activity start
        // it.
        ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Fetches a page of a store's (or the public) apps into the given state; reset starts at page 1. */
internal fun loadStoreApps(
    apps: SnapshotStateList<AppListing>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    pageState: MutableState<Int>,
    storeId: String?,
    container: AppContainer,
    verifiedOnly: Boolean,
    savedStore: SavedStore?,
    focus: FocusMemory,
    categoryState: MutableState<String?>,
    queryState: MutableState<String>,
    sortState: MutableState<SortOrder>,
    hasMoreState: MutableState<Boolean>,
    seenCategories: SnapshotStateList<String>,
    focusPlacedState: MutableState<Boolean>,
    reset: Boolean,
) {
    // A call made while a load runs returns at once; it is dropped, not queued.
    if (loadingState.value) return
    // The flags change before the coroutine starts, so a second call in the same frame already
    // sees loading.
    loadingState.value = true; errorState.value = null
    // A reset empties the list and goes back to page 1 before the fetch, so the grid clears at
    // once.
    if (reset) { pageState.value = 1; apps.clear() }
    val category = categoryState.value
    // Category and query are read now, a blank query counting as none; sort and page are read when
    // the coroutine runs.
    val query = queryState.value.takeIf { it.isNotBlank() }
    scope.launch {
        try {
            val p = if (storeId == null)
                container.api.publicApps(category, query, sortState.value, verifiedOnly = verifiedOnly, page = pageState.value)
            else {
                // The token comes from the store passed in, or else from the first snapshot of
                // saved stores; a store that is not saved gets a null token.
                val token = savedStore?.token ?: container.local.savedStores.first().firstOrNull { it.id == storeId }?.token
                container.api.storeApps(storeId, token, category, query, sortState.value, pageState.value)
            }
            apps.addAll(p.items)
            hasMoreState.value = p.hasMore
            // The page moves on only after a successful fetch, so a failed page is asked for again
            // with the same number; categories are gathered only from unfiltered loads, each once
            // in order of first appearance, so a filtered page never shrinks the list.
            pageState.value++
            if (category == null && query == null) seenCategories.addAll(p.items.map { it.category }.distinct().filter { it !in seenCategories })
            // Initial focus is placed once, on the first app's key, e.g. "app:a-player"; on an
            // empty page it settles on null and is still marked placed.
            if (!focusPlacedState.value) { focusPlacedState.value = true; focus.settle(apps.firstOrNull()?.let { "app:${it.id}" }) }
        } catch (e: Exception) {
            // The apps already shown stay; the finally clears loading on success and failure
            // alike, so the next call is not blocked.
            errorState.value = "Could not load apps: ${e.message}"
        } finally { loadingState.value = false }
    }
}
