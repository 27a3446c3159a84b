/*
 * Writes the auto-delete-APK toggle into the preferences being edited, overwriting any earlier
 * value.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun LocalStore.setAutoDeleteApkUpdate(prefs: MutablePreferences, v: Boolean) {
    prefs[LocalStore.K.AutoDeleteApk] = v
}
