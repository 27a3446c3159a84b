/*
 * Builds the navigation root: one NavHost holds every screen route, and it is wrapped in AppShell
 * unless the current route is full-screen. Two effects navigate from outside the screens. While
 * the stored consent is undecided, the consent screen is pushed. An incoming deep link either
 * opens an app page or resolves, saves and opens a store. The current back-stack route is mapped
 * to a Section for the shell, and the install tasks supply the downloads badge count.
 */
package app.linkapp.tv.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.linkapp.tv.AppContainer
import app.linkapp.tv.core.StoreCode
import app.linkapp.tv.data.SavedStore

/**
 * Navigation verbs shared by the screens.
 */
class Nav(private val nc: NavHostController) {
    fun section(s: Section) {
        val route = when (s) {
            Section.HOME      -> "home"
            Section.SEARCH    -> "search"
            Section.STORES    -> "stores"
            Section.PUBLIC    -> "public"
            Section.MY_APPS   -> "myapps"
            Section.DOWNLOADS -> "downloads"
            Section.SETTINGS  -> "settings"
        }
        // Home is the root: return to it instead of pushing another copy.
        if (route == "home") {
            nc.popBackStack("home", false)
            return
        }
        nc.navigate(route) { popUpTo("home"); launchSingleTop = true }
    }
    fun store(id: String, replaceCurrent: Boolean = false) =
        nc.navigate("store/$id") {
            // Replace the current destination instead of stacking on top of it.
            if (replaceCurrent) nc.currentBackStackEntry?.destination?.route?.let {
                popUpTo(it) { inclusive = true }
            }
        }
    fun app(id: String)      = nc.navigate("app/$id")
    fun code(prefill: String = "") = nc.navigate("code?p=$prefill")
    fun setup()              = nc.navigate("setup")
    fun stores()             = nc.navigate("stores")
    fun search()             = nc.navigate("search")
    fun downloads()          = nc.navigate("downloads")
    fun myApps()             = nc.navigate("myapps")
    fun settings()           = nc.navigate("settings")
    /** `category`, when given, is passed encoded as the `cat` query argument. */
    fun publicStore(category: String? = null) =
        nc.navigate(if (category != null) "public?cat=${Uri.encode(category)}" else "public")
    fun privacy()            = nc.navigate("privacy")
    fun consent()            = nc.navigate("consent")
    fun verified()           = nc.navigate("verified")
    fun back() { if (!nc.popBackStack()) nc.navigate("home") }
}

/** Sets up navigation, sends users who have not decided on consent to the
 *  consent screen and opens app and store deep links. */
@Composable
fun AppRoot(c: AppContainer, deepLink: Uri?) {
    val nc = rememberNavController()
    val nav = remember(nc) { Nav(nc) }
    // Consent is null until the flow first emits, so no redirect happens before the stored state
    // is known.
    val consent by c.local.consent.collectAsState(initial = null)
    // Keyed on the decided flag, so this reruns only when that flag changes, not on every consent
    // emission.
    LaunchedEffect(consent?.decided) {
        if (consent?.decided == false) nav.consent()
    }
    LaunchedEffect(deepLink) {
        val uri = deepLink ?: return@LaunchedEffect
        // The first path segment is the argument, so a link with host "app" and path "/abc" opens
        // app abc; a link with no segments is ignored.
        val arg = uri.pathSegments.firstOrNull() ?: return@LaunchedEffect
        when (uri.host) {
            "app" -> nav.app(arg)
            "store" -> {
                val code = StoreCode.normalize(arg) ?: return@LaunchedEffect
                // A failed resolve becomes null, so nothing is saved and no navigation happens;
                // the store is saved before its screen opens.
                runCatching { c.api.resolveStore(code, null) }.getOrNull()?.let {
                    c.local.saveStore(
                        SavedStore(
                            it.store.id, it.store.code, it.store.name,
                            it.token, it.store.iconUrl,
                        ),
                    )
                    nav.store(it.store.id)
                }
            }
        }
    }

    val entry by nc.currentBackStackEntryAsState()
    val route = entry?.destination?.route.orEmpty()
    // Routes are patterns, so prefixes catch parameterised ones: "store/{id}" maps to STORES and
    // "public?cat={cat}" to PUBLIC, while "app/{id}" gets null.
    val section = when {
        route == "home" -> Section.HOME
        route == "search" -> Section.SEARCH
        route == "stores" || route.startsWith("store/") -> Section.STORES
        route.startsWith("public") || route == "verified" -> Section.PUBLIC
        route == "myapps" -> Section.MY_APPS
        route == "downloads" -> Section.DOWNLOADS
        route == "settings" || route == "setup" -> Section.SETTINGS
        else -> null
    }
    val tasks by c.installs.tasks.collectAsState()
    // startsWith covers the "code?p={p}" pattern.
    val fullScreen = route == "consent" || route == "privacy" || route.startsWith("code")

    val host: @Composable () -> Unit = {
        NavHost(nc, startDestination = "home") {
            composable("home")    { HomeScreen(c, nav) }
            composable("code?p={p}") { CodeScreen(c, nav, it.arguments?.getString("p").orEmpty()) }

            composable("search")  { SearchScreen(c, nav) }
            composable("stores")  { StoresScreen(c, nav) }
            composable("public") { StoreScreen(c, nav, null) }
            composable("verified")  { StoreScreen(c, nav, null, null, true) }
            composable("public?cat={cat}") { StoreScreen(c, nav, null, it.arguments?.getString("cat")) }
            composable("store/{id}") { StoreScreen(c, nav, it.arguments?.getString("id")) }

            // The id argument must be present; the non-null assertion throws otherwise.
            composable("app/{id}") { AppDetailScreen(c, nav, it.arguments?.getString("id")!!) }

            composable("downloads") { DownloadsScreen(c, nav) }
            composable("myapps")  { MyAppsScreen(c, nav) }
            composable("settings") { SettingsScreen(c, nav) }
            composable("setup")   { SetupScreen(c, nav) }
            composable("consent") { ConsentScreen(c, nav) }
            composable("privacy") { PrivacyScreen(nav) }
        }
    }

    // The badge counts only tasks whose active flag is set.
    if (fullScreen) host() else AppShell(section, { nav.section(it) },
        badges = mapOf(Section.DOWNLOADS to tasks.count { t -> t.active }), content = host)
}
