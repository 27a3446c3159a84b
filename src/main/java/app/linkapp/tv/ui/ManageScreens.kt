/*
 * Two TV screens and a focus helper. DownloadsScreen shows the install tasks that c.installs
 * exposes as a flow. MyAppsScreen loads the installed apps on the IO dispatcher and sends their
 * package, version and signer to c.api.checkUpdates. It then narrows the reply through
 * UpdateMatcher, leaving out the ignored updates, and keeps the result as a map from package name
 * to listing. "Update all" enqueues those listings and opens Downloads. entryFocus gives each
 * screen's first button the initial focus.
 */
package app.linkapp.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import app.linkapp.tv.AppContainer
import app.linkapp.tv.core.RemoteVersion
import app.linkapp.tv.core.UpdateMatcher
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.InstalledPackage
import app.linkapp.tv.install.InstalledApp
import app.linkapp.tv.install.PackageTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DownloadsScreen(c: AppContainer, nav: Nav) {
    // Collected as Compose state, so each new task list from the flow recomposes the screen.
    val tasks by c.installs.tasks.collectAsState()
    Column(Modifier.fillMaxSize().padding(pagePadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { SectionHeader("Downloads") }
            OutlinedButton(onClick = { c.installs.clearFinished() }, modifier = Modifier.focusRequester(entryFocus()), content = { Text("Clear finished") })
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { nav.back() }, content = { Text("Back") })
        }
        // When the list is empty, the message shows above an empty LazyColumn.
        if (tasks.isEmpty()) Message("Nothing downloading.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by listing id so each row keeps its state when the list changes, and
            // LazyColumn requires these keys to be unique.
            items(tasks, key = { it.listing.id }) { task -> DownloadsItem(task, c) }
        }
    }
}

@Composable
fun MyAppsScreen(c: AppContainer, nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var apps by remember { mutableStateOf<List<InstalledApp>>(emptyList()) }
    // packageName -> listing.
    var updates by remember { mutableStateOf<Map<String, AppListing>>(emptyMap()) }
    var status by remember { mutableStateOf("Checking for updates…") }
    // The initial empty set means the LaunchedEffect below runs once with no ignored updates, then
    // again when the stored set arrives.
    val ignored by c.local.ignoredUpdates.collectAsState(initial = emptySet())

    // Launched in the composition's scope, so the check is cancelled when the screen leaves
    // composition.
    fun refresh(): Job = scope.launch {
        // Assigned before the network call, so the installed list still shows if the update check
        // fails.
        apps = withContext(Dispatchers.IO) { PackageTools.userApps(ctx) }
        try {
            val res = c.api.checkUpdates(apps.map { InstalledPackage(it.packageName, it.versionCode, it.signerSha256) })
            // Entries without a package name or version code are dropped here, so the non-null
            // assertions below hold.
            val remote = res.updates.filter { it.packageName != null && it.versionCode != null }
            val matched = UpdateMatcher.updatesFor(
                apps.map { PackageTools.toInstalledInfo(it) },
                remote.map { RemoteVersion(it.id, it.packageName!!, it.versionCode!!, it.signerSha256) },
                ignored,
            ).map { it.id }.toSet()
            // associateBy keeps the last listing for a package, so with two listings for one
            // package, the later one wins.
            updates = remote.filter { it.id in matched }.associateBy { it.packageName!! }
            status = if (updates.isEmpty()) "Everything is up to date" else "${updates.size} update(s) available"
        } catch (e: Exception) {
            // On failure, updates keeps its previous value and only the status text changes.
            status = "Could not check updates: ${e.message}"
        }
    }

    // Re-checks whenever the ignored set changes.
    LaunchedEffect(ignored) { refresh() }

    Column(Modifier.fillMaxSize().padding(pagePadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { SectionHeader("My apps", status) }
            if (updates.isNotEmpty()) {
                // Enqueues every matched update, then moves to Downloads to show their progress.
                Button(onClick = { c.installs.enqueue(updates.values.toList()); nav.downloads() }, content = { Text("Update all") })
                Spacer(Modifier.width(8.dp))
            }
            OutlinedButton(onClick = { refresh() }, modifier = Modifier.focusRequester(entryFocus()), content = { Text("Refresh") })
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { nav.back() }, content = { Text("Back") })
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row receives the whole updates map and looks up its own listing by package
            // name.
            items(apps, key = { it.packageName }) { app -> MyAppsItem(app, updates, c, scope, ctx) }
        }
    }
}

/**
 * Remembers a FocusRequester and requests focus shortly after the screen enters
 * composition, trying once more a little later. Failed requests are ignored.
 */
@Composable
fun entryFocus(): FocusRequester {
    val r = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The first delay gives the focusRequester modifier time to attach; runCatching absorbs
        // the exception requestFocus throws when the requester is not yet attached. The retry
        // comes about 330 ms after entry.
        delay(80); runCatching { r.requestFocus() }
        delay(250); runCatching { r.requestFocus() }
    }
    return r
}
