/*
 * Writes the hide-incompatible flag into the preferences being edited, and the new value replaces
 * any earlier one.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.MutablePreferences

// One transform of preference state: set the hide-incompatible toggle. Used by
// setHideIncompatible.
internal fun LocalStore.setHideIncompatibleUpdate(prefs: MutablePreferences, v: Boolean) {
    prefs[LocalStore.K.HideIncompatible] = v
}
