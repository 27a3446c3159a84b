/*
 * An installed package as the update check compares it: name, version code and signer digest.
 */
package app.linkapp.tv.core

data class InstalledInfo(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: String?,
)
