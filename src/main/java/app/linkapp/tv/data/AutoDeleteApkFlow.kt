/*
 * Re-exposes a DataStore Preferences stream as a stream of Booleans by wrapping each downstream
 * collector in an AutoDeleteApkCollector.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of Boolean values backed by DataStore preferences.
 */
class BooleanPreferenceFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts its own collection of the upstream flow.
        flow.collect(AutoDeleteApkCollector(collector))
    }
}
