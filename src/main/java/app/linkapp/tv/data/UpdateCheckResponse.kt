package app.linkapp.tv.data

import kotlinx.serialization.Serializable

/**
 * Listings returned by the update check.
 */
@Serializable
data class UpdateCheckResponse(
    val updates: List<AppListing>,
)
