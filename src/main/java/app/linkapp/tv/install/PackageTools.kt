/*
 * Reads package metadata through PackageManager, either from an APK file on disk or from installed
 * packages, and converts it into ApkMeta, PackageInfo or InstalledApp values. The signing flag is
 * chosen once by API level, and private extensions make the version code and signer digest look
 * the same on old and new Android releases.
 */
package app.linkapp.tv.install

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build

import app.linkapp.tv.core.Hashing
import app.linkapp.tv.core.InstalledInfo

import java.io.File

/** PackageManager helpers: APK metadata, installed state, signature inspection. */
object PackageTools {

    /**
     * API 28+ asks for signingInfo, and older releases ask for the legacy signatures array. Each
     * lookup in this object passes this flag so that signer() has data to read.
     */
    private val flagsSigning = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    fun inspectApk(context: Context, apk: File): ApkMeta? {
        val pm = context.packageManager
        // A file that cannot be parsed as an archive gives null instead of throwing.
        val info = pm.getPackageArchiveInfo(apk.absolutePath, flagsSigning) ?: return null
        return ApkMeta(
            packageName = info.packageName,
            versionName = info.versionName,
            versionCode = info.longVersionCode(),
            signerSha256 = info.signer(),
            minSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) info.applicationInfo?.minSdkVersion else null,
        )
    }

    /**
     * A missing package throws NameNotFoundException, which becomes null, meaning not installed.
     */
    fun installed(context: Context, pkg: String): PackageInfo? = try {
        context.packageManager.getPackageInfo(pkg, flagsSigning)
    } catch (e: PackageManager.NameNotFoundException) { null }

    /** User apps (no system flag), excluding this app, sorted by label. */
    fun userApps(context: Context): List<InstalledApp> {
        val pm = context.packageManager
        // Packages without applicationInfo, system apps and this app itself are dropped before
        // mapping, so the later non-null assertion holds.
        return pm.getInstalledPackages(flagsSigning)
            .filter { p ->
                val ai = p.applicationInfo ?: return@filter false
                (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && p.packageName != context.packageName
            }
            .map { p ->
                val ai = p.applicationInfo!!
                // Size falls back to 0 when the source file cannot be read. An app counts as
                // launchable if it has either a leanback or a regular launch intent. The sort
                // lowercases labels, so "apple" comes before "Zoo".
                InstalledApp(
                    packageName = p.packageName,
                    label = ai.loadLabel(pm).toString(),
                    versionName = p.versionName,
                    versionCode = p.longVersionCode(),
                    signerSha256 = p.signer(),
                    sizeBytes = runCatching { File(ai.sourceDir).length() }.getOrDefault(0L),
                    installedAt = p.lastUpdateTime,
                    hasLaunchIntent = pm.getLeanbackLaunchIntentForPackage(p.packageName) != null
                            || pm.getLaunchIntentForPackage(p.packageName) != null,
                )
            }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Keeps only package name, version code and signer digest.
     */
    fun toInstalledInfo(a: InstalledApp) =
        InstalledInfo(a.packageName, a.versionCode, a.signerSha256)

    /**
     * Prefers the TV (leanback) entry point and returns null when neither intent exists.
     */
    fun launchIntent(context: Context, pkg: String): Intent? =
        context.packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: context.packageManager.getLaunchIntentForPackage(pkg)

    /**
     * Below API 28 the int code is widened, so 42 becomes 42L.
     */
    private fun PackageInfo.longVersionCode(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    /**
     * Hashes only the first certificate with Hashing.sha256, and returns null when no signing data
     * was loaded.
     */
    private fun PackageInfo.signer(): String? {
        val certs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si: SigningInfo = signingInfo ?: return null
            // APKs with several signers use the current contents signers, and single-signer APKs
            // use the rotation history.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else @Suppress("DEPRECATION") signatures
        return certs?.firstOrNull()?.toByteArray()?.let(Hashing::sha256)
    }
}
