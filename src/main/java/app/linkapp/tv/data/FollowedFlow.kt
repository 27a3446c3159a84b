/*
 * Exposes followed items as a flow of string sets, re-decoded on every upstream preferences
 * snapshot. Each collect call runs one upstream collection through a new FollowedCollector.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FollowedFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(FollowedCollector(collector, store))
    }
}
