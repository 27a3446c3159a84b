/*
 * SHA-256 digests as lowercase hex, and a comparison that ignores case and colon separators.
 */
package app.linkapp.tv.core

import java.io.File
import java.security.MessageDigest

object Hashing {
    fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    /** "AB:CD" and "abcd" are the same digest. */
    fun equalsIgnoreFormat(a: String, b: String): Boolean = normalize(a) == normalize(b)

    private fun normalize(s: String) = s.replace(":", "").trim().lowercase()

    private fun hex(d: ByteArray) = d.joinToString("") { "%02x".format(it) }
}
