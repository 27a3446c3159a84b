/*
 * Builds the detail page for one app listing. It fetches the listing and two lists of neighbouring
 * apps, then merges them with the live install task, the installed package and the favourites set
 * into a single AppDetailUi value. AppDetailScreen owns loading, the mapping from state to the
 * primary button, and click handling. AppDetailContent only lays out the value it is given and
 * reports clicks back through callbacks. Install tasks and favourites arrive as collected flows,
 * so each emission recomposes the screen and derives the button again.
 */
package app.linkapp.tv.ui

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.linkapp.tv.AppContainer
import app.linkapp.tv.core.Compatibility
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.Categories
import app.linkapp.tv.data.SortOrder
import app.linkapp.tv.install.DeviceInfo
import app.linkapp.tv.install.PackageTools
import app.linkapp.tv.install.Platform
import app.linkapp.tv.install.TaskState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The visible states of the primary action button. */
enum class PrimaryKind { INSTALL, UPDATE, OPEN, CANCEL, BUSY }

/**
 * Describes the main button. progress is a 0..1 fraction: a download passes the task's live
 * fraction, busy states pass 1f and a queued task passes 0f, while Open, Update and Install leave
 * it null.
 */
data class PrimaryAction(
    val kind: PrimaryKind,
    val label: String,
    val progress: Float? = null,
)

/**
 * Loads the listing keyed by appId, derives an AppDetailUi from it on every recomposition and
 * turns button clicks into install, cancel, launch or setup calls.
 */
@Composable
fun AppDetailScreen(c: AppContainer, nav: Nav, appId: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    /**
     * These states survive recomposition. app stays null until the first fetch succeeds, and the
     * screen reads that null as either loading or failed.
     */
    var app by remember { mutableStateOf<AppListing?>(null) }
    var related by remember { mutableStateOf<List<AppListing>>(emptyList()) }
    var alsoIn by remember { mutableStateOf<List<AppListing>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val reported = remember { mutableStateOf(false) }
    /**
     * Every change to the install task list recomposes the screen, which is how the download
     * percentage and button kind stay current.
     */
    val tasks by c.installs.tasks.collectAsState()
    /**
     * The initial value is emptySet, so until the favourites flow emits, the app is shown as not
     * saved.
     */
    val saved by c.local.favorites.collectAsState(emptySet())

    /**
     * Runs again whenever appId changes, and first clears what the previous id showed. Only a
     * failure of the main listing fetch reaches the catch. The two secondary fetches are each
     * wrapped in runCatching, so a failure there leaves that list empty without discarding the
     * listing.
     */
    LaunchedEffect(appId) {
        app = null; related = emptyList(); alsoIn = emptyList(); error = null
        try {
            val listing = c.api.app(appId)
            app = listing
            // Alternatives may contain the app itself, so its own id is removed.
            alsoIn = runCatching { c.api.alternatives(listing.id).filter { it.id != listing.id } }
                .getOrDefault(emptyList())
            related = runCatching {
                // Related apps are the first page of popular apps in the same category, minus this
                // app.
                c.api.publicApps(listing.category, null, SortOrder.POPULAR, page = 1)
                    .items.filter { it.id != listing.id }
            }.getOrDefault(emptyList())
        } catch (e: Exception) {
            error = e.message
        }
    }

    /**
     * A local val lets the compiler smart-cast the delegated state to non-null below.
     */
    val a = app
    if (a == null) {
        Column(Modifier.fillMaxSize().padding(pagePadding)) {
            Message(
                error?.let { "Could not load app: $it" } ?: "Loading…",
                if (error != null) Palette.danger else Palette.muted,
            )
        }
        // This early return means nothing below runs until a listing exists, including the refresh
        // effect and the installed-package lookup.
        return
    }

    // Refresh the listing shortly after an install completes.
    val task = tasks.firstOrNull { it.listing.id == a.id }
    /**
     * Keyed on the task's state, so the effect restarts on each transition. The pending delay is
     * cancelled if the state moves on within 800 ms. A failed refresh leaves the current listing
     * in place.
     */
    LaunchedEffect(task?.state) {
        if (task?.state == TaskState.INSTALLED) {
            delay(800)
            runCatching { app = c.api.app(appId) }
        }
    }

    // Installed-state awareness: compare against the live package, never a stored flag.
    val installedInfo = a.packageName?.let { PackageTools.installed(ctx, it) }
    /**
     * installedInfo is null when the listing has no packageName or PackageTools.installed returns
     * null. From API 28 the long version code is read; older releases widen the deprecated int
     * code.
     */
    val installedCode = installedInfo?.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
    }
    /**
     * An update needs both codes. For example, installed 41 with listing 42 gives true, while
     * equal codes or a listing without versionCode give false.
     */
    val hasUpdate = installedCode != null && a.versionCode != null && a.versionCode > installedCode

    /**
     * Branch order matters. An active task wins over installed state, so updating an installed app
     * shows Cancel instead of Open. hasUpdate already implies an installed package, so the Update
     * branch is only reached for installed apps.
     */
    val primary = when {
        task != null && task.active -> when (task.state) {
            TaskState.DOWNLOADING ->
                PrimaryAction(PrimaryKind.CANCEL, "Downloading ${(task.progress * 100).toInt()}% · Cancel", task.progress)
            TaskState.VERIFYING ->
                PrimaryAction(PrimaryKind.BUSY, "Checking file…", 1f)
            // Both busy states fill the bar, and a click on them is ignored below.
            TaskState.WAITING_FOR_USER ->
                PrimaryAction(PrimaryKind.BUSY, "Confirm on screen", 1f)
            else ->
                PrimaryAction(PrimaryKind.CANCEL, "Queued · Cancel", 0f)
        }
        installedInfo != null && !hasUpdate ->
            PrimaryAction(PrimaryKind.OPEN, "Open")
        hasUpdate ->
            PrimaryAction(PrimaryKind.UPDATE, "Update")
        else ->
            PrimaryAction(PrimaryKind.INSTALL, "Install")
    }

    val ui = AppDetailUi(
        app = a,
        primary = primary,
        saved = a.id in saved,
        incompatible = Compatibility.incompatibilityReason(a.minSdk, a.abis, DeviceInfo.profile(ctx)),
        statusLine = when (task?.state) {
            // Only the current task's outcome is shown. A failed task without a message falls back
            // to generic text, and no task at all gives no outcome line.
            TaskState.FAILED -> task.message ?: "Install failed"
            TaskState.INSTALLED -> "Installed"
            else -> null
        },
        statusIsError = task?.state == TaskState.FAILED,
        related = related,
        alsoIn = alsoIn,
        deviceName = when (DeviceInfo.platform(ctx)) {
            // This label fills the "Works on …" line under the buttons.
            Platform.FIRE_OS -> "this Fire TV"
            Platform.PHONE -> "this phone"
            else -> "this TV"
        },
        reported = reported.value,
    )
    /**
     * Save and report run in the screen's coroutine scope. Report receives the current reported
     * flag plus a callback that sets it true, which disables the button on the next frame.
     */
    AppDetailContent(
        ui = ui,
        onPrimary = {
            when (primary.kind) {
                PrimaryKind.CANCEL -> c.installs.cancel(a.id)
                PrimaryKind.OPEN -> {
                    // OPEN is only chosen when installedInfo is non-null, which requires a
                    // non-null packageName, so the assertion holds. If there is no launch intent,
                    // the click does nothing.
                    val intent = PackageTools.launchIntent(ctx, a.packageName!!)
                    if (intent != null) ctx.startActivity(intent)
                }
                // Verifying or waiting for user confirmation cannot be interrupted from this
                // button.
                PrimaryKind.BUSY -> Unit
                else -> {
                    // Install and Update both enqueue the same listing. If the device cannot
                    // install packages yet, the user is sent to setup instead.
                    if (!DeviceInfo.canInstallPackages(ctx)) nav.setup() else c.installs.enqueue(a)
                }
            }
        },
        onSave = { scope.launch { c.local.toggleFavorite(a.id) } },
        onReport = { scope.launch { reportListing(c, a, reported) } },
        onApp = nav::app,
    )
}

/**
 * Renders an AppDetailUi with no data access of its own. Its only local state is focus tracking
 * and the changelog's open flag.
 */
@Composable
fun AppDetailContent(
    ui: AppDetailUi,
    onPrimary: () -> Unit,
    onSave: () -> Unit,
    onReport: () -> Unit,
    onApp: (String) -> Unit,
) {
    val a = ui.app
    // Attached to the primary button so focus can be directed to it.
    val primaryFocus = remember { FocusRequester() }
    // True while the primary button holds focus; settle stops retrying once it does.
    val primaryFocused = remember { mutableStateOf(false) }

    // Restarts for each new app id, giving settle a lambda that reads the current focus flag.
    LaunchedEffect(a.id) { primaryFocus.settle { primaryFocused.value } }

    // Only the accent colour of the category style is used, for the header gradient.
    val (_, accent) = categoryStyle(a.category)

    Box(Modifier.fillMaxSize()) {
        // Category-tinted wash behind the header.
        Box(
            Modifier
                .fillMaxWidth()
                .height(360.dp)
                .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.35f), Palette.bg)))
        )

        val compact = isCompact()
        val padding = pagePadding

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            item {
                AppDetailHeaderContent(a, compact, ui, onSave, onReport, onPrimary, primaryFocus, primaryFocused)
            }

            // A null changelog compares as null == true, which is false, so the section needs at
            // least one non-blank text.
            if (a.description.isNotBlank() || a.changelog?.isNotBlank() == true) {
                item {
                    // Blank parts are dropped before joining. With only a description, notes is
                    // just "About" plus the text, and no separator is added.
                    if (compact) {
                        // Phones get one collapsible block with the description and recent changes.
                        val notes = listOfNotNull(
                            a.description.takeIf(String::isNotBlank)?.let { "About\n\n$it" },
                            a.changelog?.takeIf(String::isNotBlank)?.let { "What's new\n\n$it" },
                        ).joinToString("\n\n\n")
                        ShowMoreText("About this app", notes)
                    } else {
                        // TV keeps the two-column reading layout.
                        Row(horizontalArrangement = Arrangement.spacedBy(dpx(48))) {
                            // With both columns the weights 3 and 2 split the row 60/40. When one
                            // is absent, the other fills the row.
                            if (a.description.isNotBlank()) Column(Modifier.weight(3f)) {
                                SectionHeader("About this app")
                                Text(
                                    a.description,
                                    color = Palette.text,
                                    fontSize = Tokens.body.sp,
                                    lineHeight = Tokens.read.sp,
                                )
                            }
                            a.changelog?.takeIf { it.isNotBlank() }?.let { notes ->
                                Column(Modifier.weight(2f)) {
                                    SectionHeader("What's new")
                                    // Version details start collapsed.
                                    var open by remember(a.id) { mutableStateOf(false) }
                                    // open is remembered per app id, so moving to another app
                                    // starts collapsed again.
                                    GhostButton(
                                        onClick = { open = !open },
                                        modifier = Modifier,
                                    ) {
                                        Text(
                                            if (open) "Hide version details ─" else "View version details ┐",
                                            fontSize = Tokens.meta.sp,
                                        )
                                    }
                                    // Version notes animate in and out instead of jumping the
                                    // layout.
                                    AnimatedVisibility(open) {
                                        Text(
                                            notes,
                                            color = Palette.text,
                                            fontSize = Tokens.meta.sp,
                                            lineHeight = Tokens.body.sp,
                                            modifier = Modifier.padding(top = dpx(10)),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Titled from the category, for example a category labelled "Games" gives "Similar in
            // games".
            if (ui.alsoIn.isNotEmpty()) {
                item {
                    Column {
                        SectionHeader(ui.app.category.let { "Similar in ${Categories.label(it).lowercase()}" })
                        AppRow(ui.alsoIn, onPick = onApp, contentPadding = rowContentPadding)
                    }
                }
            }

            // Omitted when the related fetch failed or returned only this app.
            if (ui.related.isNotEmpty()) {
                item {
                    Column {
                        SectionHeader("More ${Categories.label(a.category).lowercase()} apps")
                        AppRow(ui.related, onPick = onApp, contentPadding = rowContentPadding)
                    }
                }
            }
        }
    }
}

/** Android release label for a minimum API level. */
fun androidName(sdk: Int): String = when {
    // Thresholds are checked from the highest down and the first match wins. So 32 gives "Android
    // 12+", 27 gives "Android 8+", 22 gives "Android 5+", and anything below 21 gives "Android
    // 4.4+".
    sdk >= 35 -> "Android 15+"
    sdk >= 34 -> "Android 14+"
    sdk >= 33 -> "Android 13+"
    sdk >= 31 -> "Android 12+"
    sdk >= 30 -> "Android 11+"
    sdk >= 29 -> "Android 10+"
    sdk >= 28 -> "Android 9+"
    sdk >= 26 -> "Android 8+"
    sdk >= 24 -> "Android 7+"
    sdk >= 23 -> "Android 6+"
    sdk >= 21 -> "Android 5+"
    else -> "Android 4.4+"
}
