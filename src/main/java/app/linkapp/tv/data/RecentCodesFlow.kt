/*
 * Turns each preferences snapshot from the upstream flow into the stored list of recent codes.
 * Each collect call starts its own upstream collection with a fresh RecentCodesCollector.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class RecentCodesFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(RecentCodesCollector(collector, store))
    }
}
