/*
 * Observes the stored consent flow and maps each value to a Mode. It switches the sharing and ads
 * providers to match that mode, then publishes it through a StateFlow. Undecided maps to
 * UNDECIDED, granted maps to SHARING and declined maps to ADS.
 */
package app.linkapp.tv.monetization

import android.content.Context

import app.linkapp.tv.data.LocalStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Chooses the runtime monetization mode from persisted consent. Sharing and
 * ads never run together: consent granted ⇒ SHARING (ads off); declined ⇒
 * ADS; undecided ⇒ neither.
 */
class MonetizationManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val local: LocalStore,
    private val sharing: BandwidthSharing = NoBandwidthSharing,
    private val ads: AdsProvider = NoAds,
) {
    /**
     * Starts UNDECIDED, so an initial undecided consent causes no provider calls.
     */
    private val _mode = MutableStateFlow(Mode.UNDECIDED)
    val mode: StateFlow<Mode> = _mode

    /** Partner display name for the UI; "none" when off. */
    val providerName: String get() = sharing.name

    /** Bytes shared, or null when no provider / not reported. */
    fun sharedBytes(): Long? = sharing.sharedBytes()

    /**
     * Each call initializes ads again and launches another collector in scope.
     */
    fun start() {
        ads.init(context)
        scope.launch {
            local.consent.collectLatest { c ->
                val next = when {
                    !c.decided -> Mode.UNDECIDED
                    c.granted -> Mode.SHARING
                    else -> Mode.ADS
                }
                // Repeated emissions that map to the current mode leave the providers untouched.
                if (next == _mode.value) return@collectLatest
                when (next) {
                    Mode.SHARING -> {
                        // One provider is turned off before the other is turned on, so ads and
                        // sharing never run together during a switch.
                        ads.setEnabled(false)
                        sharing.start(context)
                    }
                    Mode.ADS -> {
                        sharing.stop(context)
                        ads.setEnabled(true)
                    }
                    Mode.UNDECIDED -> {
                        sharing.stop(context)
                        ads.setEnabled(false)
                    }
                }
                // The new mode is published only after the providers have been switched.
                _mode.value = next
            }
        }
    }
}
