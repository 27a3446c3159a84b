/*
 * Exposes ignored update identifiers as a flow of string sets, re-decoded from each upstream
 * preferences snapshot. Every collect call uses a fresh IgnoredUpdatesCollector.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class IgnoredUpdatesFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(IgnoredUpdatesCollector(collector, store))
    }
}
