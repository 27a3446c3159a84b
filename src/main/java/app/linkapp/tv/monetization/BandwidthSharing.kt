/*
 * Pluggable bandwidth-sharing backend that is started and stopped with a context and exposes a
 * display name and an optional byte counter.
 */
package app.linkapp.tv.monetization

import android.content.Context

/**
 * Provider-agnostic bandwidth-sharing monetization, started only once opt-in
 * consent is granted (see [MonetizationManager]).
 *
 * Disabled = [NoBandwidthSharing].
 */
interface BandwidthSharing {
    fun start(context: Context)
    fun stop(context: Context)

    /** Partner display name for the UI. */
    val name: String

    /** Bytes shared so far, if the provider reports it; null for no provider. */
    fun sharedBytes(): Long? = null
}
