/*
 * A catalog listing's build of a package, as the update check compares it with the installed one.
 */
package app.linkapp.tv.core

data class RemoteVersion(
    val id: String,
    val packageName: String,
    val versionCode: Long,
    val signerSha256: String?,
)
