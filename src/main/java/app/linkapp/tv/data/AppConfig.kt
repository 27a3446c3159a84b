/*
 * Holds remotely supplied update and announcement settings; defaults let absent serialized fields
 * decode.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val latestVersionCode: Long = 0,
    val updateUrl: String? = null,
    val updateMandatory: Boolean = false,
    val announcement: Announcement? = null
)
