/*
 * Shared Compose for TV building blocks: an app shell with a side navigation drawer, a brand
 * header, count badges, screen-size helpers, and focusable app, store and category cards. The
 * caller owns routing and data. AppShell builds one rail item per Section entry, reports clicks
 * through onSelect, and uses a remembered FocusRequester per item to steer where focus lands when
 * it enters the rail. The three card types share the focus border below, and two of them share the
 * glow, so they look alike when focused. isCompact, isShort and pagePadding read
 * LocalConfiguration, so they only work inside composition.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.NavigationDrawer
import androidx.tv.material3.NavigationDrawerItem
import androidx.tv.material3.NavigationDrawerItemDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import app.linkapp.tv.R
import app.linkapp.tv.core.Bytes
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.Categories
import java.util.Locale

/**
 * Focus outline shared by AppCard, StoreCard and CategoryTile; its 16dp corner radius matches the
 * shape each of those cards passes, so the outline follows their corners.
 */
private val focusBorder = Border(
    border = BorderStroke(3.dp, Palette.text),
    shape = RoundedCornerShape(16.dp),
)
/**
 * Focus glow used by AppCard and StoreCard only; CategoryTile passes no glow.
 */
private val focusGlow = Glow(elevationColor = Palette.accent.copy(alpha = 0.35f), elevation = 12.dp)

// -------------------------------------------------------------------------------------------
// App shell — side navigation
// -------------------------------------------------------------------------------------------

/**
 * The TV-style left rail plus the content area. Closed it shows section icons; opened it expands
 * with labels. Routing is owned by the caller: this just renders the rail and the content area.
 *
 * When focus enters the rail it lands on the currently-selected section (Home when none is
 * selected), and the rail is a focus group so lateral navigation stays inside it.
 */
@Composable
fun AppShell(
    selected: Section?,
    onSelect: (Section) -> Unit,
    /** Pending-badge count per section (0 = no badge), shown on the rail item. */
    badges: Map<Section, Int> = emptyMap(),
    content: @Composable () -> Unit,
) {
    // One requester per rail item, so we can land focus on the selected item precisely.
    val requesters = remember { Section.entries.associateWith { FocusRequester() } }
    // NavigationDrawer hands drawerValue to drawerContent, so the rail recomposes as it opens and
    // closes. The trailing lambda is the page area. The map lookup in the enter rule only misses
    // if a Section has no requester, which cannot happen because requesters is built from the same
    // Section.entries.
    NavigationDrawer(
        drawerContent = { drawerValue ->
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .background(
                        Brush.horizontalGradient(listOf(Palette.bg, Palette.bg.copy(alpha = 0.92f)))
                    )
                    .padding(horizontal = 12.dp, vertical = 24.dp)
                    // Entering the rail from the content: land on the selected section rather than
                    // wherever the focus system's nearest-item search would pick.
                    .focusProperties { enter = { requesters[selected ?: Section.HOME] ?: FocusRequester.Default } }
                    // Keep focus from escaping the rail into the page during lateral navigation.
                    .focusGroup()
                    // The rail can be taller than a short screen: scroll rather than clip.
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(if (isShort()) 0.dp else 6.dp),
            ) {
                // expanded is true only while the drawer is open, so the wordmark is hidden on the
                // closed, icon-only rail.
                BrandMark(expanded = drawerValue == DrawerValue.Open)
                // Gap between the brand and the first item: 6dp on short screens, 18dp otherwise,
                // matching the tighter item spacing set above.
                Spacer(Modifier.height(if (isShort()) 6.dp else 18.dp))
                // Every Section entry gets an item, in declaration order. Adding an entry adds
                // both its rail item and its FocusRequester with no other change.
                for (section in Section.entries) {
                    // A section absent from badges counts as 0. Only counts above 0 show a badge,
                    // so zero and negative values both hide it.
                    val pending = badges[section] ?: 0
                    // When selected is null, no item is highlighted, yet entering the rail still
                    // focuses the HOME item through the enter rule.
                    NavigationDrawerItem(
                        selected = selected == section,
                        onClick = { onSelect(section) },
                        // Carries our remembered requester for this section, so the drawer can
                        // land focus on exactly this item when the rail is entered.
                        modifier = Modifier.focusRequester(requesters.getValue(section)),
                        colors = NavigationDrawerItemDefaults.colors(
                            containerColor = Color.Transparent,
                            contentColor = Palette.muted,
                            inactiveContentColor = Palette.muted,
                            focusedContainerColor = Palette.text,
                            focusedContentColor = Palette.bg,
                            selectedContainerColor = Palette.surfaceHi,
                            selectedContentColor = Palette.accent,
                            focusedSelectedContainerColor = Palette.accent,
                            focusedSelectedContentColor = Palette.accentDark,
                        ),
                        leadingContent = { NavIcon(section) },
                        // A small count badge on the rail item, not in the content area.
                        trailingContent = if (pending > 0) ({ CountDot(pending) }) else null,
                    ) {
                        // The label is passed as the item's main content.
                        NavLabel(section)
                    }
                }
            }
        },
    ) {
        // Restores focus to the last focused child when focus comes back into the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.bg)
                .focusRestorer(),
        ) { content() }
    }
}

/** Brand logo at the top of the rail, plus the wordmark when the rail is expanded. */
@Composable
private fun BrandMark(expanded: Boolean) {
    // The logo is always shown; only the wordmark beside it depends on expanded.
    Row(modifier = Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.brand_icon),
            contentDescription = "LinkYourApp",
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)),
        )
        if (expanded) {
            Spacer(Modifier.width(12.dp))
            // Wordmark takes its size as an Int in sp, here 20sp.
            Wordmark(size = 20)
        }
    }
}

/** The LinkYourApp wordmark: "Link" and "App" in the text colour, "Your" in the accent. */
@Composable
fun Wordmark(size: Int) {
    // A single Text built from an annotated string. Only the middle span sets its own colour;
    // "Link" and "App" take the color argument below. softWrap false with maxLines 1 keeps the
    // wordmark on one line, so it is cut off rather than wrapped when space runs short.
    Text(
        buildAnnotatedString {
            append("Link")
            withStyle(SpanStyle(color = Palette.accent)) { append("Your") }
            append("App")
        },
        color = Palette.text,
        fontSize = size.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = grotesk,
        softWrap = false,
        maxLines = 1,
    )
}

/** A filled pink circle with a count, capped at "9+". */
@Composable
fun CountDot(n: Int) {
    // A fixed 22dp circle, so a two-character label such as "9+" still fits at 11sp.
    Box(
        modifier = Modifier.size(22.dp).clip(CircleShape).background(Palette.pink),
        contentAlignment = Alignment.Center,
    ) {
        // For example, 7 shows "7" and 12 shows "9+". Zero and negative values are not filtered
        // here; AppShell only calls this when the count is above 0.
        Text(
            text = if (n > 9) "9+" else n.toString(),
            color = Palette.ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** True when the window is narrow (under 600dp wide), e.g. a phone in portrait. */
@Composable
fun isCompact(): Boolean = LocalConfiguration.current.screenWidthDp < 600

/** True on a short display (under 480dp tall); the rail tightens its spacing there. */
@Composable
fun isShort(): Boolean = LocalConfiguration.current.screenHeightDp < 480

/** Outer content padding: a tight inset on narrow screens, a wider edge otherwise. */
val pagePadding: PaddingValues
    /**
     * A composable getter, so it reads the current configuration on each access and must be read
     * during composition; the result changes when the screen width crosses 600dp.
     */
    @Composable
    get() = if (isCompact()) {
        // Narrow screens get a 12dp start inset, a little smaller than the 16dp on the other
        // sides.
        PaddingValues(start = 12.dp, top = 16.dp, end = 16.dp, bottom = 16.dp)
    } else {
        // Wide screens get 40dp at the start, 48dp at the end and 28dp top and bottom.
        PaddingValues(start = 40.dp, end = 48.dp, top = 28.dp, bottom = 28.dp)
    }

/**
 * Title with an optional muted subtitle beside it. The row is bottom-aligned so the smaller
 * subtitle sits on the title's lower edge rather than being centred against it.
 */
@Composable
fun SectionHeader(title: String, subtitle: String? = null) {
    Row(modifier = Modifier.padding(top = 8.dp, bottom = 12.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = Palette.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        if (subtitle != null) {
            // The spacer is added only with a subtitle, so a lone title has no trailing gap.
            Spacer(Modifier.width(12.dp))
            Text(subtitle, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A titled horizontal shelf of cards. */
@Composable
fun ShelfRow(
    title: String,
    subtitle: String? = null,
    content: LazyListScope.() -> Unit,
) {
    // Callers fill the row through the LazyListScope lambda, using item or items, which is passed
    // to LazyRow unchanged.
    Column {
        SectionHeader(title, subtitle)
        // The row pads its cards by 10dp above and below and 4dp at the sides, and puts 20dp
        // between cards.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            content = content,
        )
    }
}

// -------------------------------------------------------------------------------------------
// Cards
// -------------------------------------------------------------------------------------------

/** A landscape app card: icon, title, a small meta line, and a verified/note badge. */
@Composable
fun AppCard(
    app: AppListing,
    modifier: Modifier = Modifier,
    /** Optional note, shown as a warning badge in place of the verified badge. */
    note: String? = null,
    onClick: () -> Unit,
) {
    // Fixed 280x120dp. When focused, the container switches to surfaceHi, gains the shared border
    // and glow, and scales to 1.06.
    Card(
        onClick = onClick,
        modifier = modifier
            .width(280.dp)
            .height(120.dp),
        shape = CardDefaults.shape(RoundedCornerShape(16.dp)),
        colors = CardDefaults.colors(containerColor = Palette.surface, focusedContainerColor = Palette.surfaceHi),
        border = CardDefaults.border(focusedBorder = focusBorder),
        glow = CardDefaults.glow(focusedGlow = focusGlow),
        scale = CardDefaults.scale(focusedScale = 1.06f),
    ) {
        Row(Modifier.fillMaxSize().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(url = app.iconUrl, title = app.title, sizeDp = 64)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take only the width left after the 64dp icon and
            // 12dp spacer, so long titles are ellipsised instead of pushing the layout wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(app.title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A compact meta line: category and size.
                val meta = listOfNotNull(Categories.label(app.category), Bytes.human(app.sizeBytes).ifEmpty { null })
                    .joinToString(" · ")
                // listOfNotNull drops a null category label, and the ifEmpty turns an empty size
                // string into null so it is dropped too. Label L and size S give "L · S", a single
                // value shows alone with no stray separator, and if both are missing the line is
                // empty.
                Text(meta, color = Palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The note takes priority over the verified badge, so at most one of the two
                    // appears.
                    if (note != null) {
                        Badge(note, Palette.warn)
                    } else if (app.verified) {
                        Badge("Verified", Palette.accent)
                    }
                    // A dead file link is shown instead of the install count.
                    if (app.linkStatus == "dead") {
                        // Matches linkStatus exactly against "dead"; any other value, including
                        // null, falls through to the install count.
                        Badge("Link down", Palette.danger)
                    } else if (app.installs > 0) {
                        // Singular text only for exactly 1. Larger counts go through compact, so
                        // 1500 shows "1.5K installs". Zero installs shows nothing.
                        Text(
                            if (app.installs == 1L) "1 install" else "${compact(app.installs)} installs",
                            color = Palette.muted,
                            fontSize = 12.sp,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/** A store tile: icon, name and store code. */
@Composable
fun StoreCard(
    name: String,
    code: String,
    iconUrl: String?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    /** Fired on long press, when set. */
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Fixed 240x132dp, with the same focus treatment as AppCard. When onLongClick is null, a long
    // press has no separate action.
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.width(240.dp).height(132.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(16.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Palette.surface, focusedContainerColor = Palette.surfaceHi),
        border = ClickableSurfaceDefaults.border(focusedBorder = focusBorder),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = focusGlow),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        // SpaceBetween pins the name row to the top and the code row to the bottom of the
        // fixed-height tile, whatever the name's length.
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(url = iconUrl, title = name, sizeDp = 44)
                Spacer(Modifier.width(12.dp))
                // The name may take up to two lines beside the 44dp icon before being ellipsised.
                Text(name, color = Palette.text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("CODE", color = Palette.muted, fontSize = 11.sp, letterSpacing = 1.5.sp)
                Spacer(Modifier.width(8.dp))
                Text(code, color = Palette.accent, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                if (subtitle != null) {
                    // The weighted spacer pushes the subtitle to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    Text(subtitle, color = Palette.muted, fontSize = 12.sp)
                }
            }
        }
    }
}

/** A category tile: a gradient in the category's colour, with its icon and label. */
@Composable
fun CategoryTile(
    key: String,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Keys that categoryStyle does not know get its fallback icon and grey.
    val (icon, tint) = categoryStyle(key)
    // The container stays transparent in both states so the gradient Box below is what shows.
    // Focus adds the shared border and a larger 1.08 scale, but no glow.
    Surface(
        onClick = onClick,
        modifier = modifier.width(180.dp).height(104.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(16.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, focusedContainerColor = Color.Transparent),
        border = ClickableSurfaceDefaults.border(focusedBorder = focusBorder),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
    ) {
        // The gradient runs from the full tint to the same tint at 45% alpha, so the tile gets its
        // colour from the category.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(tint, tint.copy(alpha = 0.45f))))
                .padding(14.dp),
        ) {
            // The icon is decorative, hence the null contentDescription; the label text carries
            // the meaning.
            Icon(icon, contentDescription = null, tint = Color.White.copy(alpha = 0.9f), modifier = Modifier.size(30.dp).align(Alignment.TopStart))
            Text(label, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.align(Alignment.BottomStart))
        }
    }
}

/**
 * A plain, non-composable lookup that matches exact lowercase keys. Anything else, such as
 * "Movies" with a capital, gets the MoreHoriz icon and grey. Returns the icon first and the tint
 * second, in the order CategoryTile destructures them.
 */
fun categoryStyle(key: String): Pair<ImageVector, Color> = when (key) {
    "movies" -> Icons.Rounded.Movie to Color(0xFF8E4EC6)
    "sports" -> Icons.Rounded.SportsSoccer to Color(0xFF5B5BD6)
    "launchers" -> Icons.Rounded.Dashboard to Color(0xFFE54666)
    "vpn" -> Icons.Rounded.VpnLock to Color(0xFF7C66DC)
    "kids" -> Icons.Rounded.ChildCare to Color(0xFFFF5FA2)
    "live" -> Icons.Rounded.LiveTv to Color(0xFFE5484D)
    "games" -> Icons.Rounded.SportsEsports to Color(0xFF3E63DD)
    "music" -> Icons.Rounded.MusicNote to Color(0xFFD6409F)
    "utilities" -> Icons.Rounded.Build to Color(0xFF0090FF)
    else -> Icons.Rounded.MoreHoriz to Color(0xFF6F6E77)
}

/** A compact label/value info tile. */
@Composable
fun InfoPill(label: String, value: String) {
    // Wraps its content, so the pill is as wide as its longer line plus 16dp padding on each side.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // uppercase() is locale-invariant, so the label renders the same on every device language.
        Text(label.uppercase(), color = Palette.muted, fontSize = 11.sp, letterSpacing = 1.2.sp)
        // The value is held to one line.
        Text(value, color = Palette.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A thin accent-coloured progress bar. */
@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // The outer box is the full-width track in surfaceHi; its width comes from the caller's
    // modifier.
    Box(modifier.height(6.dp).clip(RoundedCornerShape(3.dp)).background(Palette.surfaceHi)) {
        // The fill width is the clamped fraction of the track: 0.25 fills a quarter, 1.4 fills it
        // fully and -0.2 leaves it empty.
        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(Palette.accent))
    }
}

/**
 * Abbreviates counts for card meta lines: 999 gives "999", 1000 gives "1.0K" and 2_400_000 gives
 * "2.4M". Negative values fall through to plain toString.
 */
fun compact(n: Long): String = when {
    // Locale.US keeps the decimal separator a dot whatever the device locale. Each format keeps
    // one decimal place, so whole values still print ".0". From 999_950 the thousands form would
    // round up to "1000.0K", so the millions form starts there.
    n >= 999_950 -> "%.1fM".format(Locale.US, n / 1_000_000.0)
    n >= 1_000 -> "%.1fK".format(Locale.US, n / 1_000.0)
    else -> n.toString()
}
