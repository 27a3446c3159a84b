/*
 * Emits one pill per piece of listing metadata that is present into the caller's FlowRow, and
 * skips each piece that is missing.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.linkapp.tv.core.Bytes
import app.linkapp.tv.data.AppListing

import java.net.URI

/** Version, size, update date, install count, required Android version and source host for app detail. */
@Composable
internal fun FlowRowScope.AppDetailInfoPills(listing: AppListing) {
    listing.versionName?.let { InfoPill("Version", it) }
    Bytes.human(listing.sizeBytes).takeIf { it.isNotEmpty() }?.let { InfoPill("Size", it) }
    listing.updatedAt?.take(10)?.let { InfoPill("Updated", it) }
    if (listing.installs > 0) InfoPill("Installs", compact(listing.installs))
    listing.minSdk?.let { InfoPill("Requires", androidName(it)) }
    runCatching { URI(listing.downloadUrl).host }.getOrNull()
        ?.let { InfoPill("Source", it.removePrefix("www.")) }
}
