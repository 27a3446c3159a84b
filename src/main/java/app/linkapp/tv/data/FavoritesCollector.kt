/*
 * Decodes the favorites entry of each preferences snapshot and emits it downstream as a set.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.serializer
import androidx.datastore.preferences.core.Preferences

class FavoritesCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // toSet drops repeated entries, so a stored list [a, a, b] is emitted as {a, b}.
        val set = store.decodeList(value[LocalStore.K.Favorites], String.serializer()).toSet()
        downstream.emit(set)
    }
}
