/*
 * Gives the setup screen's resume/pause lifecycle effect an object to run on pause.
 */
package app.linkapp.tv.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Result of [LifecycleResumePauseEffectScope.onPauseOrDispose] for the setup screen. */
class SetupScreenPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * The lifecycle effect calls this on each pause and on disposal.
     */
    override fun runPauseOrOnDisposeEffect() {
        // No-op cleanup
    }
}
