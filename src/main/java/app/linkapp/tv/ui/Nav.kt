package app.linkapp.tv.ui

import androidx.navigation.NavHostController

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
    /** `category`, when given, is passed as the `cat` query argument. */
    fun publicStore(category: String? = null) =
        nc.navigate(if (category != null) "public?cat=$category" else "public")
    fun privacy()            = nc.navigate("privacy")
    fun consent()            = nc.navigate("consent")
    fun verified()           = nc.navigate("verified")
    fun back() { if (!nc.popBackStack()) nc.navigate("home") }
}
