/*
 * Maps each upstream preferences snapshot to a ConsentState through ConsentCollector. Unlike the
 * list-based flows, it reads plain keys and needs no store.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ConsentFlow(
    private val upstream: Flow<Preferences>
) : Flow<ConsentState> {
    override suspend fun collect(collector: FlowCollector<ConsentState>) {
        upstream.collect(ConsentCollector(collector))
    }
}
