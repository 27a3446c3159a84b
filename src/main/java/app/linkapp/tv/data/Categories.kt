/*
 * Maps fixed category keys to display labels, and builds a capitalised label for any unknown key.
 */
package app.linkapp.tv.data

import java.util.Locale

object Categories {
    /**
     * The order here is the order getAll returns; each pair is key then label.
     */
    private val all = listOf(
        "live" to "Live TV",
        "movies" to "Movies & Shows",
        "sports" to "Sports",
        "music" to "Music",
        "games" to "Games",
        "utilities" to "Utilities",
        "vpn" to "VPN & Privacy",
        "launchers" to "Launchers",
        "kids" to "Kids",
        "other" to "Other"
    )

    fun getAll(): List<Pair<String, String>> {
        return this.all
    }

    fun label(key: String): String {
        val pair = this.all.find {
            it.first == key
        }
        if (pair?.second != null) {
            return pair.second
        }
        // Unknown keys fall back to the key with its first letter capitalised
        if (key.length > 0) {
            // Locale.ROOT keeps the casing the same on every device locale, so "news" becomes
            // "News".
            return key.substring(0, 1).uppercase(Locale.ROOT) + key.substring(1)
        }
        return key
    }
}
