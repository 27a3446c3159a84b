package app.linkapp.tv.ui

import app.linkapp.tv.data.AppConfig
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.SavedStore

/** Home's one render input. */
data class HomeUi(
    val saved: List<SavedStore> = emptyList(),
    val updates: List<AppListing> = emptyList(),
    val popular: List<AppListing> = emptyList(),
    val fresh: List<AppListing> = emptyList(),
    val canInstall: Boolean = true,
    val offline: Boolean = false,
    val config: AppConfig? = null,
    val dismissedAnnouncement: String = "",
)
