/*
 * Shows a TV app catalogue as a paged grid, either for one private store or for the public
 * listing. StoreScreen keeps the fetched apps, the next page number, filters and any error in
 * remembered state. Its local load function fetches a page and appends the results, or clears them
 * first on a reset. Effects run a reset load whenever category, sort or storeId change, while
 * search, clear and load-more call load directly. Each app is checked against the device profile
 * by Compatibility, then hidden or flagged, and StoreHeader draws the banner whose actions slot
 * holds the follow and share buttons.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.Text
import app.linkapp.tv.AppContainer
import app.linkapp.tv.BuildConfig
import app.linkapp.tv.core.Compatibility
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.SortOrder
import app.linkapp.tv.data.Store
import app.linkapp.tv.install.DeviceInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * App catalogue with category rail and sort. Works for private stores and the public store
 * (`storeId == null`). Apps the device can't run are flagged (or hidden) via [Compatibility].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StoreScreen(c: AppContainer, nav: Nav, storeId: String?, initialCategory: String? = null, verifiedOnly: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val device = remember { DeviceInfo.profile(ctx) }
    // Starts as null until the flow first emits, so savedStore is null on the first compositions,
    // and load must fall back to reading the flow itself for the token.
    val saved by c.local.savedStores.collectAsState(null)
    val followed by c.local.followedStores.collectAsState(emptySet())
    // Defaults to true until the stored setting arrives, so incompatible apps start hidden.
    val hideIncompatible by c.local.hideIncompatible.collectAsState(true)
    var category by remember { mutableStateOf(initialCategory) }
    var sort by remember { mutableStateOf(SortOrder.UPDATED) }
    var query by remember { mutableStateOf("") }
    // Grows across pages; only a reset load clears it.
    val apps = remember { mutableStateListOf<AppListing>() }
    // Only ever appended to, so categories seen on earlier loads stay in the rail after sort or
    // category changes.
    val seenCategories = remember { mutableStateListOf<String>() }
    // Holds the next page to request, not the last one shown.
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var store by remember { mutableStateOf<Store?>(null) }
    val focus = rememberFocusMemory("searchBtn")
    // Makes initial focus settle once, after whichever comes first: the first successful load or
    // the 1.5 s fallback below.
    var focused by remember { mutableStateOf(false) }
    val savedStore = saved?.firstOrNull { it.id == storeId }

    // For example, storeId null with verifiedOnly true gives "Verified apps"; a saved store with a
    // null name gives "Store".
    val title = when {
        storeId == null -> if (verifiedOnly) "Verified apps" else "Public store"
        savedStore != null -> savedStore.name ?: "Store"
        else -> "Store"
    }

    // Called with reset for a fresh listing and without it to append the next page.
    fun load(reset: Boolean) {
        // A load-more made while a fetch is in flight is dropped, not queued; a reset cancels that
        // fetch, so the new filter or sort is what the grid shows.
        if (loading && !reset) return
        job?.cancel()
        loading = true; error = null
        // Clearing before the launch empties the grid at once, so stale apps are not shown while
        // the first page loads.
        if (reset) { page = 1; apps.clear() }
        job = scope.launch {
            try {
                // A blank query is sent as null, so whitespace alone does not filter the results.
                val p = if (storeId == null)
                    c.api.publicApps(category, query.takeIf { it.isNotBlank() }, sort, verifiedOnly = verifiedOnly, page = page)
                else {
                    // Uses the collected saved store if it has arrived; otherwise it suspends
                    // until the first emission of savedStores to find the token.
                    val token = savedStore?.token ?: c.local.savedStores.first().firstOrNull { it.id == storeId }?.token
                    c.api.storeApps(storeId, token, category, query.takeIf { it.isNotBlank() }, sort, page)
                }
                apps.addAll(p.items)
                hasMore = p.hasMore
                // Runs only after a successful fetch, so a failed "Load more" retries the same
                // page.
                page++
                // Only unfiltered pages add to the category rail.
                if (category == null && query.isBlank()) seenCategories.addAll(p.items.map { it.category }.distinct().filter { it !in seenCategories })
                // Focus goes to the first app's row key, or settle receives null when the page is
                // empty.
                if (!focused) { focused = true; focus.settle(apps.firstOrNull()?.let { "app:${it.id}" }) }
            // A fetch cancelled by a reset shows no error and leaves loading to the reset's fetch.
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = "Could not load apps: ${e.message}" } finally { if (job == coroutineContext[Job]) loading = false }
        }
    }
    // The query is not a key, so typing does not reload; a search only runs from the IME action or
    // the buttons.
    LaunchedEffect(category, sort, storeId) { load(true) }
    // Fallback so focus still settles when the first load is slow or fails.
    LaunchedEffect(Unit) { delay(1500); if (!focused) { focused = true; focus.settle() } }
    // Fetches store details for the header icon and share name; any failure leaves store null.
    LaunchedEffect(storeId, savedStore?.code) {
        savedStore?.code?.let { store = runCatching { c.api.resolveStore(it, null).store }.getOrNull() }
    }

    // Pairs each app with its incompatibility reason, or null; apps with a reason are dropped only
    // while hideIncompatible is on.
    val visible = apps.mapNotNull { a ->
        val incompat = Compatibility.incompatibilityReason(a.minSdk, a.abis, device)
        if (incompat != null && hideIncompatible) null else a to incompat
    }

    // Header / tools / categories / error / empty / load-more span the whole row; compact screens use one column.
    val fullRow: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

    // One column on compact screens and three otherwise.
    LazyVerticalGrid(
        columns = if (isCompact()) GridCells.Fixed(1) else GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        contentPadding = pagePadding,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The header count is apps.size, which is taken before incompatible apps are hidden.
        item(key = "header", span = fullRow) { StoreHeader(title, subtitle = storeId?.let { savedStore?.code?.let { "Store $it" } } ?: "the fully FOSS public store",
            iconUrl = store?.iconUrl, isPublic = storeId == null, count = apps.size) {
            // Follow and share apply only to private stores; the public header gets an empty
            // actions slot.
            if (storeId != null) {
                // Following is tracked by the store code, not by storeId.
                val isFollowing = followed.contains(savedStore?.code)
                Card({ savedStore?.code?.let { scope.launch { c.local.toggleFollow(it) } } },
                    Modifier.focusRequester(focus.requester("store")), colors = btn(isFollowing)) {
                    Text(if (isFollowing) "★ Following" else "☆ Follow", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.sp) }
                // The share link is built from the default endpoint and the store code; nothing
                // happens while the code is null.
                Card({ savedStore?.code?.let { val u = Share.storeUrl(BuildConfig.DEFAULT_ENDPOINT, it)
                    val name = store?.name ?: savedStore?.name; Share.share(ctx, "Browse $name on LinkApp", u, link = true) } },
                    Modifier.focusRequester(focus.requester("share")), colors = btn(false)) {
                    Text("↗ Share", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.sp) }
            }
        } }

        // Search + sort
        item(key = "tools", span = fullRow) { FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BasicTextField(query, { query = it }, Modifier.width(280.dp).padding(vertical = 8.dp),
                textStyle = TextStyle(color = Palette.text, fontSize = 15.sp), singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { load(true) }))
            // Reloads from page 1 with the current query.
            Card({ load(true) }, Modifier.focusRequester(focus.requester("searchBtn")), colors = btn(false)) {
                Text(if (query.isBlank()) "🔎 Search this store" else "🔎 \"$query\"", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.sp) }
            // The query is cleared before load runs, so the reset fetch goes out unfiltered.
            if (query.isNotBlank()) Card({ query = ""; load(true) }, Modifier.focusRequester(focus.requester("clearQuery")), colors = btn(false)) {
                Text("✕ Clear", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.sp) }
            Spacer(Modifier.width(6.dp))
            // Sort chips only set sort; the LaunchedEffect keyed on sort does the reload.
            listOf(SortOrder.UPDATED to "Recently updated", SortOrder.POPULAR to "Most downloaded").forEach { (s, label) ->
                Card({ sort = s }, Modifier.focusRequester(focus.requester("sort:${s.key}")), colors = btn(sort == s)) { Text(label, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.sp) } }
        } }

        // Category rail
        item(key = "cats", span = fullRow) { if (seenCategories.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // "All" sets category to null, which both reloads and lets later pages add to the rail
            // again.
            item { Card({ category = null }, Modifier.focusRequester(focus.requester("cat:all")), colors = btn(category == null)) { Text("All", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.sp) } }
            items(seenCategories) { cat -> Card({ category = cat }, Modifier.focusRequester(focus.requester("cat:$cat")), colors = btn(category == cat)) {
                Text(cat, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.sp) } } } }

        // Replaces nothing: rows already fetched stay visible under the error panel.
        if (error != null) item(key = "err", span = fullRow) { Panel("No connection", error.orEmpty()) }

        // Checked against visible, so a page made up only of hidden incompatible apps still shows
        // this panel.
        if (!loading && visible.isEmpty() && error == null) item(key = "empty", span = fullRow) {
            Panel("Nothing here yet", "No apps match this filter — try another category or search.") }

        // Rows are keyed by app id, and the focus key "app:<id>" matches the one used when
        // settling focus after load.
        items(visible, key = { it.first.id }) { (a, incompat) ->
            AppListItem(a, focusKey = focus.requester("app:${a.id}"),
                onOpen = { nav.app(a.id) }, incompatible = incompat)
        }

        // Shown only while the last page reported more; it shows a spinner while a load is in
        // flight and a button otherwise.
        if (hasMore) item(key = "more", span = fullRow) { Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(color = Palette.accent, modifier = Modifier.size(28.dp))
            else Btn("Load more") { load(false) } } }
    }
}

/**
 * Gradient banner with the store icon, name, subtitle and app count. The [actions] sit under the
 * text on compact screens and at the right edge otherwise.
 */
@Composable
fun StoreHeader(title: String, subtitle: String, iconUrl: String?, isPublic: Boolean, count: Int?, actions: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(Color(if (isPublic) 0xFF4A1846 else 0xFF2B2150), Palette.bg)), RoundedCornerShape(20.dp))
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact mode picks the icon size (52 versus 72), the spacing, the title size and where
        // the actions go.
        val compact = isCompact()
        AppIcon(iconUrl, title, if (compact) 52 else 72)
        Spacer(Modifier.width(if (compact) 12.dp else 18.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = if (compact) 22.sp else 28.sp, fontWeight = FontWeight.Bold)
            // Blank subtitles and a null count are dropped before joining; for example, subtitle
            // "host" with count 1 gives "host · 1 app", and a blank subtitle with null count gives
            // an empty line.
            Text(listOfNotNull(subtitle.takeIf { it.isNotBlank() }, count?.let { if (it == 1) "1 app" else "$it apps" }).joinToString(" · "),
                color = Palette.muted)
            // Only one of this row and the trailing row renders, so actions are composed once.
            if (compact) Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) { actions() }
        }
        if (!compact) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { actions() }
    }
}
