/*
 * Serializable link record in which a missing label decodes as null.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoLink(
    val kind: String,
    val url: String,
    val label: String? = null,
)
