/*
 * Lists the sidebar destinations as an enum, pairing each constant's label string with a rounded
 * Material icon vector.
 */
package app.linkapp.tv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One sidebar destination with its label and icon.
 */
enum class Section(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each constant's ordinal and the order that values() returns, so
     * reordering these lines changes any iteration over the sections.
     */
    HOME("Home", Icons.Rounded.Home),
    SEARCH("Search", Icons.Rounded.Search),
    STORES("My stores", Icons.Rounded.Storefront),
    PUBLIC("Public store", Icons.Rounded.Public),
    MY_APPS("My apps", Icons.Rounded.Apps),
    DOWNLOADS("Downloads", Icons.Rounded.Download),
    SETTINGS("Settings", Icons.Rounded.Settings)
}
