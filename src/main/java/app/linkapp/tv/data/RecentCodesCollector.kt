/*
 * Decodes the recent-codes entry of every preferences snapshot as a list of strings and emits that
 * list downstream without reordering or filtering it.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.serializer
import androidx.datastore.preferences.core.Preferences

class RecentCodesCollector(
    private val downstream: FlowCollector<List<String>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as null here, so decodeList must handle null input.
        val list = store.decodeList(value[LocalStore.K.RecentCodes], String.serializer())
        downstream.emit(list)
    }
}
