/*
 * A failed backend request: the HTTP status, the error code from the body (or "http_<status>") and
 * its message.
 */
package app.linkapp.tv.data

class ApiException(
    val code: Int,
    val error: String,
    message: String?,
) : Exception(message)
