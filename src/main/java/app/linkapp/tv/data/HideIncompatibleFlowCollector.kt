/*
 * Reads the hide-incompatible key from each Preferences snapshot it receives and forwards the
 * resulting Boolean to the wrapped collector.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HideIncompatibleFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true when the preference has not been set
        val pref = value[LocalStore.K.HideIncompatible] ?: true
        // This suspends until the downstream collector has handled the value.
        collector.emit(pref)
    }
}
