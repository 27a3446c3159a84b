/*
 * Turns preference snapshots into saved-store lists by wrapping each downstream collector in a
 * SavedStoresCollector.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedStoresFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore,
) : Flow<List<SavedStore>> {

    /**
     * Each collect call starts a new upstream collection, so collectors share no cached result.
     */
    override suspend fun collect(collector: FlowCollector<List<SavedStore>>) =
        upstream.collect(SavedStoresCollector(collector, store))
}
