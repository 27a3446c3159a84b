/*
 * Reads the auto-delete APK setting from each preferences snapshot and emits it downstream.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AutoDeleteApkCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is absent, the setting defaults to true, whereas the consent flags default
        // to false.
        val enabled = value[LocalStore.K.AutoDeleteApk] ?: true
        downstream.emit(enabled)
    }
}
