/*
 * Maps preference snapshots to the dismissed announcement id, which dismissAnnouncementUpdate
 * writes, by wrapping each downstream collector in a DismissedAnnouncementCollector.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the dismissed announcement id, or null if none.
internal class DismissedAnnouncementFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {

    /**
     * Each collect call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        upstream.collect(DismissedAnnouncementCollector(collector))
}
