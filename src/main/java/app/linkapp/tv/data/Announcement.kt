/*
 * A notice from the app config; its id is what a dismissal stores.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: String,
    val text: String = "",
)
