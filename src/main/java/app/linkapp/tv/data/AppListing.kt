/*
 * Holds one app listing as a kotlinx.serialization record, so it can be decoded from and encoded
 * to formats such as JSON; each property with a default may be absent in the input.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails with a serialization exception when id, storeId, title or downloadUrl is missing,
 * because those four have no default.
 */
@Serializable
data class AppListing(
    val id: String,
    val storeId: String,
    val storeCode: String? = null,
    val title: String,
    val description: String = "",
    val iconUrl: String? = null,
    val category: String = "other",
    val packageName: String? = null,
    val versionName: String? = null,
    val versionCode: Long? = null,
    val sizeBytes: Long? = null,
    val sha256: String? = null,
    val signerSha256: String? = null,
    val downloadUrl: String,
    val mirrors: List<String> = emptyList(),
    val minSdk: Int? = null,
    val abis: List<String> = emptyList(),
    val updatedAt: String? = null,
    val installs: Long = 0L,
    val likes: Long = 0L,
    val verified: Boolean = false,
    val linkStatus: String = "unknown",
    val changelog: String? = null
)
