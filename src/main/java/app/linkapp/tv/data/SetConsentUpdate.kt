/*
 * Records a consent decision: it stores the answer and when it was given.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.MutablePreferences

// One transform of preference state: set consent fields. Used by setConsent.
internal fun LocalStore.setConsentUpdate(prefs: MutablePreferences, granted: Boolean) {
    // Decided is set even when granted is false, so a refusal still counts as a decision.
    prefs[LocalStore.K.ConsentDecided] = true
    prefs[LocalStore.K.ConsentGranted] = granted
    prefs[LocalStore.K.ConsentAt] = System.currentTimeMillis()
}
