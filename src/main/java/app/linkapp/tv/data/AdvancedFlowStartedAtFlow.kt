/*
 * Turns the Preferences stream into a Long stream for the advanced-flow start value, using
 * AdvancedFlowStartedAtFlowCollector to pick and default it.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A strongly-typed Flow for the advanced flow started at preference value.
 */
class AdvancedFlowStartedAtFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each call to collect starts a new collection of the upstream flow.
        flow.collect(AdvancedFlowStartedAtFlowCollector(collector))
    }
}
