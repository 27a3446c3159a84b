/*
 * Holds a package's name, version, signer hash and minimum SDK.
 */
package app.linkapp.tv.install

data class ApkMeta(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
    val signerSha256: String?,
    val minSdk: Int?,
)
