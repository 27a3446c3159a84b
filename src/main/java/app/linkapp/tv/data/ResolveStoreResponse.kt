/*
 * Serializable reply pairing a Store with a token; neither field has a default, so both must be
 * present when decoding.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ResolveStoreResponse(
    val store: Store,
    val token: String,
)
