/*
 * Decodes the ignored-updates entry of each preferences snapshot and emits it downstream as a set.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.serializer
import androidx.datastore.preferences.core.Preferences

class IgnoredUpdatesCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // toSet removes duplicates, so a stored list [u1, u1] is emitted as {u1}, a single
        // element.
        val set = store.decodeList(value[LocalStore.K.IgnoredUpdates], String.serializer()).toSet()
        downstream.emit(set)
    }
}
