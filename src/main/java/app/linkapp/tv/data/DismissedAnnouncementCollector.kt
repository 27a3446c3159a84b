/*
 * Forwards the dismissed-announcement value from each preferences snapshot and emits null while
 * the key is absent.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedAnnouncementCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {

    /**
     * The same id is sent again for every snapshot, because nothing filters out duplicates.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[LocalStore.K.DismissedAnnouncement])
}
