/*
 * Monetization modes derived from the user's consent state.
 */
package app.linkapp.tv.monetization

enum class Mode { UNDECIDED, SHARING, ADS }
