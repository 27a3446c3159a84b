/*
 * Stores the dismissed announcement id under one key, so each call replaces the previous id.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun LocalStore.dismissAnnouncementUpdate(prefs: MutablePreferences, id: String) {
    prefs[LocalStore.K.DismissedAnnouncement] = id
}
