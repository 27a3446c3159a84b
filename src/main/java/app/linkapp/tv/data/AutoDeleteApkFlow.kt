/*
 * Re-exposes a DataStore Preferences stream as a stream of the auto-delete APK setting by wrapping
 * each downstream collector in an AutoDeleteApkCollector.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of the auto-delete APK setting backed by DataStore preferences.
 */
class AutoDeleteApkFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts its own collection of the upstream flow.
        flow.collect(AutoDeleteApkCollector(collector))
    }
}
