/*
 * Sends a broken-link report for a listing through the container's API, then sets a Compose state
 * flag.
 */
package app.linkapp.tv.ui

import androidx.compose.runtime.MutableState
import app.linkapp.tv.AppContainer
import app.linkapp.tv.data.AppListing

// Reports the listing as a broken link; marks it as reported whether or not the call succeeds.
internal suspend fun reportListing(
    container: AppContainer,
    listing: AppListing,
    reported: MutableState<Boolean>
) {
    // The result and any thrown exception are discarded, and the reason string is the same for
    // every call.
    runCatching { container.api.reportBrokenLink(listing.id, "user_report") }
    // Set only after the request returns, so state readers see the change once the call has
    // finished.
    reported.value = true
}
