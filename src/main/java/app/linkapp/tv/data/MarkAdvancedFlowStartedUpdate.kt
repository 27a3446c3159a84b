/*
 * Stamps the advanced-flow start time into the preferences being edited, and each call replaces
 * the earlier stamp.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.MutablePreferences

// Records when the advanced flow was started, as epoch millis.
internal fun LocalStore.markAdvancedFlowStartedUpdate(prefs: MutablePreferences) {
    prefs[LocalStore.K.AdvancedFlowStartedAt] = System.currentTimeMillis()
}
