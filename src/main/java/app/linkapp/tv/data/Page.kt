/*
 * Serializable page holding its items, page number and a more-pages flag.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Page<T>(
    val items: List<T>,
    val page: Int,
    val hasMore: Boolean
)
