/*
 * Restores D-pad focus to the target the user last touched: remembered modifiers register a
 * FocusRequester per key and record each newly focused key in the shared saved state, and restore
 * tries saved, fallback, then default until one registered requester accepts. settle repeats
 * restore until a remembered target reports focus.
 */
package app.linkapp.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.delay

/**
 * D-pad focus restoration.
 *
 * Every focus target registers its requester by key; the last focused key is
 * kept in [saved], and restoring falls back to a given key and then [default].
 */
class FocusMemory(
    private val saved: MutableState<String?>,
    val default: String,
) {
    /**
     * Created lazily, so the modifier and restore share one requester per key.
     */
    private val requesters = HashMap<String, FocusRequester>()
    private var focusedKey: String? = null

    fun requester(key: String): FocusRequester = requesters.getOrPut(key) { FocusRequester() }

    val lastKey: String? get() = saved.value

    /** Focus target that both answers to the map and remembers what the user touched. */
    fun Modifier.remembered(key: String): Modifier = focusRequester(requester(key)).onFocusChanged {
        // Clear only when the losing key is the recorded one, so a late loss event cannot erase a
        // newer focus.
        if (it.hasFocus) { saved.value = key; focusedKey = key }
        else if (focusedKey == key) focusedKey = null
    }

    @JvmName("rememberedOn")
    fun remembered(modifier: Modifier, key: String): Modifier = modifier.remembered(key)

    /**
     * Several attempts rather than one: retries the restore every 60 ms, up to
     * 12 times, until some remembered target holds focus.
     */
    suspend fun settle(fallback: String? = null) {
        repeat(12) {
            // Waiting comes first, so even a first-try success takes 60 ms, and the last restore
            // is never checked.
            delay(60)
            if (focusedKey != null) return
            restore(fallback)
        }
    }

    /** @return whether a request actually fired. A request that throws counts
     *  as not fired. */
    fun restore(fallback: String? = null): Boolean =
        listOfNotNull(saved.value, fallback, default).any { key ->
            runCatching { requesters[key]?.requestFocus() }.isSuccess && requesters[key] != null
        }
}
