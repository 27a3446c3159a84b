/*
 * Records whether a consent choice was made, its outcome, and when.
 */
package app.linkapp.tv.data

data class ConsentState(
    val decided: Boolean,
    val granted: Boolean,
    val decidedAtMillis: Long
)
