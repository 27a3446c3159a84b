/*
 * Chooses which APK files from a split-APK set to install on a device. configQualifier sorts each
 * file into either a core file, which is always kept, or a qualified split. At most one ABI split
 * and at most one density split are added, plus every language split that matches a device
 * language. The result keeps core files first, then the ABI split, then the density split, then
 * the language splits.
 */
package app.linkapp.tv.core

object SplitSelector {
    /**
     * These names use underscores, so device ABIs are rewritten with '-' replaced by '_' before
     * they are compared.
     */
    private val abiNames = setOf("arm64_v8a", "armeabi_v7a", "armeabi", "x86", "x86_64", "mips", "mips64")
    private val densities = linkedMapOf(
        "ldpi" to 120, "mdpi" to 160, "tvdpi" to 213, "hdpi" to 240,
        "xhdpi" to 320, "xxhdpi" to 480, "xxxhdpi" to 640
    )

    fun select(names: List<String>, device: DeviceProfile): List<String> {
        val apks = names.filter { it.endsWith(".apk", true) }
        // Zero or one APK is returned as is, without reading any qualifier.
        if (apks.size <= 1) return apks
        val configs = linkedMapOf<String, String>()
        val always = mutableListOf<String>()
        for (f in apks) {
            val q = configQualifier(f)
            if (q == null) always += f else configs[f] = q
        }
        val out = always.toMutableList()

        // ABI: first (in order) the one matching the highest-priority supported ABI present.
        val abiSplits = configs.filterValues { it in abiNames }
        if (abiSplits.isNotEmpty()) {
            // The order of device.abis is the priority order, so the first device ABI that has a
            // split wins. If none matches, no ABI split is added.
            for (abi in device.abis.map { it.replace('-', '_') }) {
                val pick = abiSplits.entries.firstOrNull { it.value == abi }?.key
                if (pick != null) {
                    out += pick
                    break
                }
            }
        }
        // Density: closest to the device's, preferring >= device density.
        val densSplits = configs.filterValues { it in densities.keys }
        if (densSplits.isNotEmpty()) {
            val d = device.densityDpi
            densSplits.entries.minByOrNull { (_, q) ->
                val dpi = densities.getValue(q)
                // Example for a 280 dpi device: xhdpi (320) scores 40 and hdpi (240) scores 10040,
                // so xhdpi wins. Any split at or above the device density beats any split below
                // it, and on a tie the earlier file wins.
                if (dpi >= d) dpi - d else d - dpi + 10000   // prefer same/above, then below
            }?.let { out += it.key }
        }
        // Language: any split whose locale matches one of the device languages (prefix).
        val langSplits = configs.filterValues { it !in abiNames && it !in densities.keys }
        // "en-US" becomes "en". If the device lists no languages, "en" is used.
        val langs = device.languages.map { it.lowercase().substringBefore('-') }.ifEmpty { listOf("en") }
        for ((file, q) in langSplits) {
            if (q.lowercase().substringBefore('_') in langs) out += file
        }
        return out
    }

    /** Extract the split qualifier from config.X.apk / base-X.apk; null = core split or unknown. */
    private fun configQualifier(name: String): String? {
        val base = name.substringAfterLast('/').removeSuffix(".apk").removeSuffix(".APK")
        // For example, "split_config.fr" gives "fr".
        Regex("(?:^|[._-])config\\.([A-Za-z0-9_]+)$").find(base)?.let { return it.groupValues[1] }
        Regex("^base-([A-Za-z0-9_]+)$").find(base)?.let {
            val q = it.groupValues[1]
            // "base-master" is treated as a core file.
            return if (q == "master") null else q
        }
        return null   // e.g. "base.apk" or a plain module name -> core, always installed
    }
}
