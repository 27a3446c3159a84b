/*
 * Builds a ConsentState from three consent keys in every preferences snapshot and emits it
 * downstream.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ConsentCollector(
    private val downstream: FlowCollector<ConsentState>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing keys fall back to false, false and 0, so a snapshot without any consent keys
        // emits ConsentState(false, false, 0).
        val decided = value[LocalStore.K.ConsentDecided] ?: false
        val granted = value[LocalStore.K.ConsentGranted] ?: false
        val at = value[LocalStore.K.ConsentAt] ?: 0L
        downstream.emit(ConsentState(decided, granted, at))
    }
}
