/*
 * Exposes favorites as a flow of string sets, re-decoded from every upstream preferences snapshot.
 * Each collect call wraps the caller's collector in a new FavoritesCollector.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FavoritesFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(FavoritesCollector(collector, store))
    }
}
