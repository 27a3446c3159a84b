package app.linkapp.tv.ui

import app.linkapp.tv.data.AppListing

/** Everything the app page shows. */
data class AppDetailUi(
    val app: AppListing,
    val primary: PrimaryAction,
    val saved: Boolean = false,
    /** Set when the app is incompatible with this TV. */
    val incompatible: String? = null,
    val statusLine: String? = null,
    val statusIsError: Boolean = false,
    val related: List<AppListing> = emptyList(),
    /** Other stores carrying this app. */
    val alsoIn: List<AppListing> = emptyList(),
    /** Friendly name of this TV. */
    val deviceName: String = "this device",
    /** Whether the app has been reported. */
    val reported: Boolean = false,
)
