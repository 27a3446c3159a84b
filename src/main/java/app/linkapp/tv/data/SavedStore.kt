/*
 * Serializable saved-store record whose icon URL is optional and defaults to null.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedStore(
    val id: String,
    val code: String,
    val name: String,
    val token: String,
    val iconUrl: String? = null,
)
