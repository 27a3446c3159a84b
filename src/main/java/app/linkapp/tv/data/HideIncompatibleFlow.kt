/*
 * Turns the Preferences stream into a Boolean stream for the hide-incompatible setting, using
 * HideIncompatibleFlowCollector to pick and default the value.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A strongly-typed Flow for the hide-incompatible preference value.
 */
class HideIncompatibleFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts a separate upstream collection.
        flow.collect(HideIncompatibleFlowCollector(collector))
    }
}
