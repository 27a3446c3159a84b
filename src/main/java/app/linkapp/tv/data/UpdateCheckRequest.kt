/*
 * Wraps the installed packages in one serializable body for an update check.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCheckRequest(
    val packages: List<InstalledPackage>
)
