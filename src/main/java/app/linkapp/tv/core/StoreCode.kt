/*
 * Checks a store code and puts it in one form. It is trimmed and lowercased. Codes made only of
 * digits must be 3 to 12 long, and other codes become hyphenated slugs.
 */
package app.linkapp.tv.core

object StoreCode {
    /** Returns the normalized code, or null if invalid. Digits-only: 3..12. Else slug: [a-z0-9-], 3..40, no edge '-'. */
    fun normalize(raw: String): String? {
        val c = raw.trim().lowercase()
        if (c.isEmpty() || c.length > 40) return null
        if (c.all { it.isDigit() }) return if (c.length in 3..12) c else null
        // Runs of spaces or underscores become a single hyphen, so "my store" becomes "my-store".
        val slug = c.replace(Regex("[\\s_]+"), "-")
        return if (slug.matches(Regex("^[a-z0-9][a-z0-9-]{1,38}[a-z0-9]$"))) slug else null
    }
}
