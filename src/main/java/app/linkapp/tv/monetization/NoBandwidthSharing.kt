/*
 * Sharing provider named "none" that shares nothing and reports no bytes.
 */
package app.linkapp.tv.monetization

import android.content.Context
import android.util.Log

/** No sharing provider configured. */
object NoBandwidthSharing : BandwidthSharing {
    override val name: String = "none"

    /**
     * Only logs that no provider exists.
     */
    override fun start(context: Context) {
        Log.i("Monetization", "Bandwidth sharing provider not configured")
    }
    override fun stop(context: Context) {}
}
