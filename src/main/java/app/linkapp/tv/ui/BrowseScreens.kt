/*
 * Builds the search screen and the saved-stores screen. SearchScreen keeps the query and results
 * as Compose state, runs both lookups in a coroutine and passes everything to the stateless
 * SearchContent, which lays out the header, an empty-results message and the store and app
 * sections. Every focusable element is registered with a FocusMemory under a string key ("field",
 * "go", "add", "s" or "a" plus an id), and settle is launched once when each screen enters
 * composition. StoresScreen collects the saved stores from local storage and shows them as
 * StoreTile items in an adaptive grid.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

import app.linkapp.tv.AppContainer
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.SortOrder
import app.linkapp.tv.data.Store

import kotlinx.coroutines.launch

/** One query searches both apps and stores. */
@Composable
fun SearchScreen(c: AppContainer, nav: Nav) {
    val scope = rememberCoroutineScope()
    // Only the query is saveable; the result lists and flags start over empty after recreation, so
    // the LaunchedEffect below runs the search again when a restored query is not blank.
    var query by rememberSaveable { mutableStateOf("") }
    var apps by remember { mutableStateOf<List<AppListing>>(emptyList()) }
    var stores by remember { mutableStateOf<List<Store>>(emptyList()) }
    var searched by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun run() {
        val q = query.trim()
        // A whitespace-only query such as "  " trims to "" and returns before busy is set, so
        // nothing is launched.
        if (q.isEmpty()) return
        busy = true; error = null
        scope.launch {
            // Each lookup is wrapped in runCatching, so a failing call leaves that list empty
            // instead of ending the coroutine, and its failure is shown. The app search asks for
            // page 1 in POPULAR order only, and the store search starts only after it returns.
            apps = runCatching { c.api.publicApps(null, q, SortOrder.POPULAR, page = 1).items }
                .onFailure { error = "Could not search: ${it.message}" }.getOrDefault(emptyList())
            stores = runCatching { c.api.searchStores(q) }
                .onFailure { error = "Could not search: ${it.message}" }.getOrDefault(emptyList())
            // Set only after both lookups finish, so the "No results" message cannot appear while
            // a search is still running.
            searched = true
            // Clearing busy enables the Search button again and swaps the spinner back for its
            // label.
            busy = false
        }
    }

    // Searches right away when a query was restored
    LaunchedEffect(Unit) { if (query.isNotBlank()) run() }

    SearchContent(
        query = query,
        onQuery = { query = it },
        onSubmit = { run() },
        busy = busy,
        searched = searched,
        error = error,
        apps = apps,
        stores = stores,
        onApp = { nav.app(it) },
        onStore = { store ->
            scope.launch { openStoreFromSearch(nav, store, c) }
        },
    )
}

/** Stateless layout for [SearchScreen]. */
@Composable
fun SearchContent(
    query: String,
    onQuery: (String) -> Unit,
    onSubmit: () -> Unit,
    busy: Boolean,
    searched: Boolean,
    error: String?,
    apps: List<AppListing>,
    stores: List<Store>,
    onApp: (String) -> Unit,
    onStore: (Store) -> Unit,
) {
    // "field" is passed as the initial key, which is also the key the search text field registers
    // under in searchHeader.
    val focus = rememberFocusMemory("field")
    LaunchedEffect(Unit) { focus.settle() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = pagePadding,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { SectionHeader("Search", "Apps and brick-and-mortar stores") }
        item {
            searchHeader(query, onQuery, focus, onSubmit, busy)
        }

        // A failed lookup shows its error instead of claiming there are no results.
        if (error != null) item { Message(error, Palette.danger) }
        // Both conditions are needed: before the first search, searched is false, so an empty
        // screen shows no message.
        if (searched && error == null && apps.isEmpty() && stores.isEmpty()) {
            item { emptySearchResults(query) }
        }
        // Stores are added as an item before apps, so store matches are listed first.
        if (stores.isNotEmpty()) {
            item {
                storeResults(stores, focus, onStore)
            }
        }
        if (apps.isNotEmpty()) {
            item {
                appResults(apps, focus, onApp)
            }
        }
    }
}

/** "My stores": grid of the stores saved locally. */
@Composable
fun StoresScreen(c: AppContainer, nav: Nav) {
    val scope = rememberCoroutineScope()
    // Starts as an empty list until the local flow emits, so the "No stores yet" message can show
    // briefly on entry.
    val saved by c.local.savedStores.collectAsState(initial = emptyList())
    val focus = rememberFocusMemory("add")
    LaunchedEffect(Unit) { focus.settle() }

    Column(Modifier.fillMaxSize().padding(pagePadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SectionHeader("My stores", "Hold OK on a store to remove it")
            }
            Button(
                onClick = { nav.code() },
                modifier = focus.remembered(Modifier, "add"),
            ) { Text("+ Add store") }
        }
        when {
            // The message only adds a line above the grid; the grid is still composed and simply
            // has no items.
            saved.isEmpty() ->
                Message("No stores yet. Add one with its code.")
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(240.dp),
            contentPadding = PaddingValues(6.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Keying by id keeps each tile's identity when a store is removed. Lazy grids require
            // unique keys, so two saved stores with the same id would make composition fail.
            items(saved, key = { it.id }) { s ->
                StoreTile(s, focus, scope, c, nav)
            }
        }
    }
}

@Composable
private fun searchHeader(
    query: String,
    onQuery: (String) -> Unit,
    focus: FocusMemory,
    onSubmit: () -> Unit,
    busy: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TvTextField(
            value = query,
            onValueChange = onQuery,
            placeholder = "Search apps and stores",
            modifier = focus.remembered(Modifier.weight(1f), "field"),
        )
        Spacer(Modifier.width(20.dp))
        // Disabled while busy, so pressing it repeatedly cannot start overlapping searches.
        Button(
            onClick = onSubmit,
            enabled = !busy,
            modifier = focus.remembered(Modifier, "go"),
        ) {
            if (busy) CircularProgressIndicator(Modifier.height(22.dp))
            else Text("Search")
        }
    }
}

@Composable
private fun emptySearchResults(query: String) {
    Message("No results for \"$query\". Try a broader word.")
}

@Composable
private fun storeResults(
    stores: List<Store>,
    focus: FocusMemory,
    onStore: (Store) -> Unit,
) {
    Column {
        SectionHeader("Stores")
        stores.forEach { store ->
            RowCard(
                title = store.name,
                subtitle = "Store · ${store.code}",
                modifier = focus.remembered(
                    modifier = Modifier.fillMaxWidth(),
                    key = "s${store.id}",
                ),
                onClick = { onStore(store) },
            )
        }
    }
}

@Composable
private fun appResults(
    apps: List<AppListing>,
    focus: FocusMemory,
    onApp: (String) -> Unit,
) {
    Column {
        SectionHeader("Apps")
        apps.forEach { app ->
            RowCard(
                title = app.title,
                subtitle = "App · ${app.category}",
                modifier = focus.remembered(
                    modifier = Modifier.fillMaxWidth(),
                    key = "a${app.id}",
                ),
                onClick = { onApp(app.id) },
            )
        }
    }
}
