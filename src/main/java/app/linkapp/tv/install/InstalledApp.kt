/*
 * A user app on the device as the My apps screen lists it.
 */
package app.linkapp.tv.install

data class InstalledApp(
    val packageName: String,
    val label: String,
    val versionName: String?,
    val versionCode: Long,
    val signerSha256: String?,
    val sizeBytes: Long,
    val installedAt: Long,
    val hasLaunchIntent: Boolean,
)
