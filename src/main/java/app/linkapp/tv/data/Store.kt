/*
 * Holds a store's identity, access flags and promo links as a serializable value.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

/**
 * Only id, code and name are required when decoding; other fields fall back to their defaults.
 */
@Serializable
data class Store(
    val id: String,
    val code: String,
    val name: String,
    val description: String = "",
    val iconUrl: String? = null,
    val ownerName: String? = null,
    val verified: Boolean = false,
    val hasPin: Boolean = false,        // Is PIN protection enabled?
    val isPublic: Boolean = false,      // Public mode
    val promoLinks: List<PromoLink> = emptyList()
)
