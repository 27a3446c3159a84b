/*
 * Human-readable byte counts.
 */
package app.linkapp.tv.core

object Bytes {
    /** "" for an unknown or empty size; otherwise e.g. "512 KB" or "12.4 MB". */
    fun human(bytes: Long?): String {
        if (bytes == null || bytes <= 0) return ""
        val units = listOf("B", "KB", "MB", "GB")
        var v = bytes.toDouble()
        var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return if (i < 2) "${v.toLong()} ${units[i]}" else "%.1f %s".format(v, units[i])
    }
}
