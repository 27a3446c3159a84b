/*
 * Serializable request pairing a code with an optional pin; an absent pin decodes as null.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ResolveStoreRequest(
    val code: String?,
    val pin: String? = null,
)
