/*
 * Reads the advanced-flow start key from each Preferences snapshot and forwards the Long to the
 * wrapped collector.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdvancedFlowStartedAtFlowCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to 0 when the preference has not been set
        val pref = value[LocalStore.K.AdvancedFlowStartedAt] ?: 0L
        // An unset key and a stored 0 both arrive here as 0L.
        collector.emit(pref)
    }
}
