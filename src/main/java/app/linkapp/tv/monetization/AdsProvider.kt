/*
 * Pluggable ad backend, initialized then switched on or off.
 */
package app.linkapp.tv.monetization

import android.content.Context

/** Provider-agnostic ad surface. Unconfigured = no-op. */
interface AdsProvider {
    fun init(context: Context)
    fun setEnabled(enabled: Boolean)
}
