/*
 * The JSON body the backend sends with a failed request.
 */
package app.linkapp.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val error: String? = null,
    val message: String? = null,
)
