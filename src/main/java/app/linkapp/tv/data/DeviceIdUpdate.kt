/*
 * Writes the given device id into the preferences being edited, replacing any earlier id.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun LocalStore.deviceIdUpdate(prefs: MutablePreferences, fresh: String) {
    prefs[LocalStore.K.DeviceId] = fresh
}
