/*
 * Rewrites the recent-codes list inside a preferences edit: it decodes the stored JSON list, moves
 * the code to the front and writes the list back as a JSON string.
 */
package app.linkapp.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

// Puts the code first, drops earlier copies of it and keeps at most 8 entries.
internal fun LocalStore.addRecentCodeUpdate(code: String, prefs: MutablePreferences) {
    val current = decodeList(prefs[LocalStore.K.RecentCodes], String.serializer())
    // For example, code b with stored a, b, c gives b, a, c.
    val updated = (listOf(code) + current.filterNot { it == code }).take(8)
    prefs[LocalStore.K.RecentCodes] = json.encodeToString(ListSerializer(String.serializer()), updated)
}
