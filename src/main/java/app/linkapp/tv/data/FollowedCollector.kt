/*
 * Decodes the followed entry of each preferences snapshot and emits it downstream as a set.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.serializer
import androidx.datastore.preferences.core.Preferences

class FollowedCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // toSet collapses repeats, so a stored list [x, y, x] is emitted as {x, y}.
        val set = store.decodeList(value[LocalStore.K.Followed], String.serializer()).toSet()
        downstream.emit(set)
    }
}
