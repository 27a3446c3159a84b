/*
 * Finds available updates. It keeps remote versions of installed, non-ignored packages that have a
 * higher versionCode and a matching or unknown signer, and returns only the highest version for
 * each package.
 */
package app.linkapp.tv.core

object UpdateMatcher {
    fun updatesFor(
        installed: List<InstalledInfo>,
        remote: List<RemoteVersion>,
        ignored: Set<String> = emptySet(),
    ): List<RemoteVersion> {
        // If the same package name is installed twice, the last entry wins.
        val byPkg = installed.associateBy { it.packageName }
        return remote
            .filter { it.packageName !in ignored }
            .filter { r ->
                val i = byPkg[r.packageName] ?: return@filter false
                // Never downgrade, and never cross certificate chains: if both certs are known
                // and differ, this is someone else's app with our package name — not an update.
                r.versionCode > i.versionCode && (
                    i.signerSha256 == null || r.signerSha256 == null ||
                        Hashing.equalsIgnoreFormat(i.signerSha256, r.signerSha256)
                    )
            }
            .groupBy { it.packageName }
            .values
            .map { it.maxBy { v -> v.versionCode } }
    }
}
