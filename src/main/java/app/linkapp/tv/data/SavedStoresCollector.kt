/*
 * Decodes the saved-stores JSON from each preferences snapshot through the store's decodeList and
 * passes the list downstream.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SavedStoresCollector(
    private val collector: FlowCollector<List<SavedStore>>,
    private val store: LocalStore,
) : FlowCollector<Preferences> {

    /**
     * Emits once per upstream snapshot, even when the decoded list has not changed.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(store.decodeList(value[LocalStore.K.SavedStores], SavedStore.serializer()))
}
