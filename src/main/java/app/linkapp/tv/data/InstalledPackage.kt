/*
 * Identifies an installed package by name and version, with an optional signer SHA-256 digest.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class InstalledPackage(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: String? = null
)
