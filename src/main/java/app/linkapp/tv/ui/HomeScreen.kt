/*
 * Builds the TV home screen in Compose. HomeScreen loads the public catalog (popular and recently
 * updated), the available updates for installed apps and the app config once, then merges them
 * with the live list of saved stores into one HomeUi value. HomeContent renders that value as a
 * LazyColumn of sections, passes most of them the same focus memory, and turns any digit key into
 * a jump to code entry. HeroCard, AddStoreCard and UpdateAllCard draw the focusable tiles, and
 * digitOf maps keys to digits. Navigation and install queueing happen only through the HomeActions
 * lambdas built in HomeScreen.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Button
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyRow
import app.linkapp.tv.AppContainer
import app.linkapp.tv.BuildConfig
import app.linkapp.tv.data.InstalledPackage
import app.linkapp.tv.data.SortOrder
import app.linkapp.tv.install.DeviceInfo
import app.linkapp.tv.install.PackageTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The TV home screen: loads the catalog and available updates once and wires
 * navigation into [HomeActions].
 *
 * NUMBER-KEY SHORTCUT: pressing any digit on the home screen jumps straight to
 * the code entry, prefilled with that digit. The digit detection lives in
 * [HomeContent]; the screen-jump itself is routed via [HomeActions].
 */
@Composable
fun HomeScreen(c: AppContainer, nav: Nav) {
    val ctx = LocalContext.current
    // Starts as an empty list, so the first frames show no saved stores until the flow emits. It
    // is kept outside s and merged in at render time, so the one-time load never overwrites later
    // changes.
    val saved by c.local.savedStores.collectAsState(initial = emptyList())
    val dismissed by c.local.dismissedAnnouncement.collectAsState(initial = "")
    val scope = rememberCoroutineScope()
    // remember keeps the loaded data across recompositions. If the screen leaves composition and
    // returns, this resets to HomeUi() and the LaunchedEffect below loads again.
    var s by remember { mutableStateOf(HomeUi()) }
    // saved stores come from a Flow (live); catalog + updates load once.
    LaunchedEffect(Unit) {
        // Read once with the rest of the load, so it is not checked again while the screen stays
        // open.
        val canInstall = DeviceInfo.canInstallPackages(ctx)
        // Kept as a Result rather than unwrapped, because a failure of this call alone sets the
        // offline flag below. A failure of the UPDATED call only empties that list.
        val popular = runCatching { c.api.publicApps(null, null, SortOrder.POPULAR, page = 1).items }
        val fresh = runCatching { c.api.publicApps(null, null, SortOrder.UPDATED, page = 1).items }.getOrDefault(emptyList())
        // Any exception, whether from reading installed apps or from checkUpdates, yields an empty
        // list, which hides the updates section instead of showing an error.
        val updates = runCatching {
            // Reading installed packages runs on the IO dispatcher so the load does not block the
            // main thread.
            val installed = withContext(Dispatchers.IO) { PackageTools.userApps(ctx) }
            // Each installed app is sent as package name, version code and signer hash, so the
            // server can decide which ones have a newer matching build.
            c.api.checkUpdates(installed.map { InstalledPackage(it.packageName, it.versionCode, it.signerSha256) }).updates
        }.getOrDefault(emptyList())
        val config = runCatching { c.api.config() }.getOrNull()
        // One assignment after all four calls finish, so the screen changes once from the HomeUi
        // defaults to the full result instead of showing partial loads. The calls run one after
        // another, so the total wait is their sum.
        s = s.copy(
            popular = popular.getOrDefault(emptyList()),
            fresh = fresh,
            updates = updates,
            offline = popular.isFailure,
            canInstall = canInstall,
            config = config,
        )
    }

    // updateAll reads s when it is clicked, not when it is built, so it queues the updates loaded
    // by then. Before the load finishes, that list is still the default.
    HomeContent(
        ui = s.copy(saved = saved, dismissedAnnouncement = dismissed),
        act = HomeActions(
            enterCode = { prefill -> nav.code(prefill) },
            openPublic = { slug -> nav.publicStore(slug.ifEmpty { null }) },
            openStore = { id -> nav.store(id) },
            openApp = { slug -> nav.app(slug) },
            openUpdates = { nav.myApps() },
            updateAll = {
                // Queue every available update, then open Downloads to watch them.
                c.installs.enqueue(s.updates)
                nav.downloads()
            },
            openSetup = { nav.setup() },
            openVerified = { nav.verified() },
            dismissAnnouncement = { id -> scope.launch { c.local.dismissAnnouncement(id) } },
        ),
    )
}

/** Pure presentational body: hero, actions, updates, catalog. No remote calls. */
@Composable
fun HomeContent(ui: HomeUi, act: HomeActions) {
    // Restore focus to the remembered tile, the public hero by default.
    val firstHero = rememberFocusMemory("hero:public")
    // Runs only on first composition, so focus is placed once and is not pulled back on later
    // recompositions.
    LaunchedEffect(Unit) { firstHero.settle() }

    val pad = pagePadding

    // Any digit on the home screen jumps to the code entry, prefilled with it.
    // (Digits reach a focused tile too; we intercept them here, on the page.)
    val onDigit = remember(act) {
        { event: KeyEvent ->
            val digit = digitOf(event.key)
            // Only KeyDown is consumed, so the matching KeyUp and every non-digit key return false
            // and continue, which keeps D-pad navigation working. Example: pressing NumPad7 calls
            // enterCode("7").
            if (event.type == KeyEventType.KeyDown && digit != null) {
                act.enterCode(digit); true
            } else false
        }
    }

    // onPreviewKeyEvent sees key events before the focused child does, which lets the page catch
    // digits even while a tile has focus.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(onDigit),
        contentPadding = pad,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Item order is the on-screen order. Sections with empty lists are left out entirely, so
        // focus never lands on an empty row.
        item {
            HeroSection(ui, firstHero, act)
        }
        // Shown only when the popular request failed. A failed fresh request or update check does
        // not trigger it.
        if (ui.offline) item {
            InfoBanner("Couldn't load the catalog — showing your saved stores. Check your connection and reopen the app.")
        }
        ui.config?.takeIf { it.latestVersionCode > BuildConfig.VERSION_CODE }?.let { cfg ->
            item { InfoBanner((if (cfg.updateMandatory) "This version is no longer supported. " else "A new version of the app is out. ") + "Get it at ${cfg.updateUrl}") }
        }
        ui.config?.announcement?.takeIf { it.id != ui.dismissedAnnouncement }?.let { a ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    InfoBanner(a.text)
                    OutlinedButton(onClick = { act.dismissAnnouncement(a.id) }) { Text("Dismiss") }
                }
            }
        }
        item { ActionsSection(ui, firstHero, act) }
        if (ui.updates.isNotEmpty()) item { UpdatesSection(ui, firstHero, act) }
        if (ui.popular.isNotEmpty()) item { PopularSection(ui, firstHero, act) }
        // Always present, even offline, so adding a store is reachable without the catalog.
        item { AddStoreSection(firstHero, act) }
        if (ui.fresh.isNotEmpty()) item { FreshSection(ui, firstHero, act) }
    }
}

/**
 * A focusable, large home tile with a gradient background and a glow when
 * focused. Non-compact tiles are 190dp tall and show the icon.
 */
@Composable
private fun HeroCard(
    title: String,
    body: String,
    icon: ImageVector,
    colors: List<Color>,
    modifier: Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // Compact tiles take their height from the caller's modifier. Non-compact tiles are fixed at
    // 190dp.
    val heightMod = if (compact) modifier else modifier.height(190.dp)
    // The container is transparent in both states so the gradient Box below provides the fill. The
    // glow uses the first gradient color at half alpha, so colors must not be empty, because
    // first() throws on an empty list.
    Surface(
        onClick = onClick,
        modifier = heightMod,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(22.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color.Transparent,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = RoundedCornerShape(22.dp)),
        ),
        glow = ClickableSurfaceDefaults.glow(
            focusedGlow = Glow(
                elevationColor = colors.first().copy(alpha = 0.5f),
                elevation = 18.dp,
            ),
        ),
    ) {
        // Padding shrinks from 24dp to 18dp for compact tiles to match their smaller text.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(colors))
                .padding(if (compact) 18.dp else 24.dp),
        ) {
            // Icon container: a translucent rounded square.
            if (!compact) {
                // The icon is drawn only on non-compact tiles. The icon parameter is still
                // required but is ignored when compact is true.
                Box(
                    Modifier
                        .size(52.dp)
                        .background(Color.White.copy(alpha = 0.16f), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.White,
                    )
                }
            }
            // Text is anchored to the bottom-start, so it never overlaps the icon at the
            // top-start.
            Column(Modifier.align(Alignment.BottomStart)) {
                // softWrap off with one line keeps long titles on a single row, so they are
                // clipped instead of pushing the body text down.
                Text(
                    title,
                    color = Color.White,
                    fontSize = if (compact) 22.sp else 26.sp,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    body,
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 15.sp,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * The "Add a store" tile: an outlined card for adding a new store.
 */
@Composable
private fun AddStoreCard(modifier: Modifier, onClick: () -> Unit) {
    // The fixed 180 by 132dp size is applied after the caller's modifier, so it overrides any size
    // the caller set.
    Surface(
        onClick = onClick,
        modifier = modifier.width(180.dp).height(132.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(16.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.bg,
            focusedContainerColor = Palette.surfaceHi,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                BorderStroke(2.dp, Palette.outline),
                shape = RoundedCornerShape(16.dp),
            ),
            focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = RoundedCornerShape(16.dp)),
        ),
    ) {
        Column(
            Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("+", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = Palette.subtle)
            Spacer(Modifier.height(6.dp))
            Text("Add a store", fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Palette.muted)
        }
    }
}

/** Maps a number key (top row or numpad) to its digit, or null for any other key. */
fun digitOf(k: Key): String? = when (k) {
    // Top-row and numpad keys map to the same string, so either kind of remote or keyboard gives
    // the same prefill.
    Key.Zero, Key.NumPad0 -> "0"
    Key.One, Key.NumPad1 -> "1"
    Key.Two, Key.NumPad2 -> "2"
    Key.Three, Key.NumPad3 -> "3"
    Key.Four, Key.NumPad4 -> "4"
    Key.Five, Key.NumPad5 -> "5"
    Key.Six, Key.NumPad6 -> "6"
    Key.Seven, Key.NumPad7 -> "7"
    Key.Eight, Key.NumPad8 -> "8"
    Key.Nine, Key.NumPad9 -> "9"
    else -> null
}

/** The "Update all" card, showing how many apps it will update. */
@Composable
private fun UpdateAllCard(n: Int, modifier: Modifier, onClick: () -> Unit) {
    // When focused, the card fills with accent and the text switches to accentDark. Unfocused, it
    // shows a faint accent tint at 18% alpha with the normal text color.
    Surface(
        onClick = onClick,
        modifier = modifier.width(180.dp).height(120.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(16.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.accent.copy(alpha = 0.18f),
            contentColor = Palette.text,
            focusedContainerColor = Palette.accent,
            focusedContentColor = Palette.accentDark,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = RoundedCornerShape(16.dp)),
        ),
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center) {
            Text("Update all", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // Plural suffix example: n = 1 gives "1 app, one click" and n = 3 gives "3 apps, one
            // click". n = 0 would read "0 apps", though the caller only shows this card when
            // updates exist.
            Text("$n app${if (n == 1) "" else "s"}, one click", fontSize = 13.sp)
        }
    }
}

/** The big tiles: the public store and each saved store. */
@Composable
private fun HeroSection(ui: HomeUi, focus: FocusMemory, act: HomeActions) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(20.dp), contentPadding = PaddingValues(vertical = 10.dp)) {
        item {
            HeroCard("Public store", "Free apps for your TV", Icons.Rounded.Public, listOf(Palette.violet, Palette.pink),
                focus.remembered(Modifier.width(360.dp), "hero:public")) { act.openPublic("") }
        }
        items(ui.saved, key = { it.id }) { s ->
            HeroCard(s.name, "Store ${s.code}", Icons.Rounded.Storefront, listOf(Palette.surfaceHi, Palette.violet),
                focus.remembered(Modifier.width(300.dp), "hero:${s.id}")) { act.openStore(s.id) }
        }
    }
}

/** Code entry, verified apps and, until installs are allowed, setup. */
@Composable
private fun ActionsSection(ui: HomeUi, focus: FocusMemory, act: HomeActions) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Button(onClick = { act.enterCode("") }, modifier = focus.remembered(Modifier, "act:code")) { Text("Enter a store code") }
        OutlinedButton(onClick = act.openVerified, modifier = focus.remembered(Modifier, "act:verified")) { Text("Verified apps") }
        if (!ui.canInstall) OutlinedButton(onClick = act.openSetup, modifier = focus.remembered(Modifier, "act:setup")) { Text("Allow installs") }
    }
}

@Composable
private fun UpdatesSection(ui: HomeUi, focus: FocusMemory, act: HomeActions) {
    ShelfRow("Updates", "${ui.updates.size} available") {
        item { UpdateAllCard(ui.updates.size, focus.remembered(Modifier, "upd:all"), act.updateAll) }
        items(ui.updates, key = { "u" + it.id }) { a -> AppCard(a, focus.remembered(Modifier, "upd:${a.id}")) { act.openApp(a.id) } }
        item { OutlinedButton(onClick = act.openUpdates) { Text("My apps") } }
    }
}

@Composable
private fun PopularSection(ui: HomeUi, focus: FocusMemory, act: HomeActions) {
    ShelfRow("Popular") {
        items(ui.popular, key = { "p" + it.id }) { a -> AppCard(a, focus.remembered(Modifier, "pop:${a.id}")) { act.openApp(a.id) } }
    }
}

@Composable
private fun AddStoreSection(focus: FocusMemory, act: HomeActions) {
    AddStoreCard(focus.remembered(Modifier, "add")) { act.enterCode("") }
}

@Composable
private fun FreshSection(ui: HomeUi, focus: FocusMemory, act: HomeActions) {
    ShelfRow("Recently updated") {
        items(ui.fresh, key = { "f" + it.id }) { a -> AppCard(a, focus.remembered(Modifier, "new:${a.id}")) { act.openApp(a.id) } }
    }
}
