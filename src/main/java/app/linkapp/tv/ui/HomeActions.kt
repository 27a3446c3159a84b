/*
 * Bundles home screen callbacks; updateAll, openVerified and dismissAnnouncement default to no-ops and may be omitted.
 */
package app.linkapp.tv.ui

class HomeActions(
    val enterCode: (String) -> Unit,
    val openPublic: (String) -> Unit,
    val openStore: (String) -> Unit,
    val openApp: (String) -> Unit,
    val openUpdates: () -> Unit,
    val updateAll: () -> Unit = {},
    val openSetup: () -> Unit,
    val openVerified: () -> Unit = {},
    val dismissAnnouncement: (String) -> Unit = {},
)
