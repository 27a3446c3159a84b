/*
 * Stages the parts of an APK or bundle into one PackageInstaller session and suspends until that
 * session's outcome arrives. isBundle picks the path, and install turns the file into named parts
 * whose streams open only when written. Before writing, install registers a CompletableDeferred in
 * pending under the session id. After the commit, install waits on that entry, so whatever
 * completes it ends the call. Any exception abandons the session, drops the entry and becomes a
 * Failure.
 */
package app.linkapp.tv.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import app.linkapp.tv.core.DeviceProfile
import app.linkapp.tv.core.SplitSelector

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs an APK or split bundle (.apks/.xapk/.apkm) through the
 * PackageInstaller session API.
 *
 * - A single .apk is written as a lone "base.apk" part
 * - A bundle is unzipped in place; only the device-matching split subset
 *   is staged (see [SplitSelector])
 * - The outcome arrives through [InstallResultReceiver] and is awaited per session
 */
class Installer(private val context: Context) {

    companion object {
        const val ACTION_RESULT = "app.linkapp.tv.INSTALL_RESULT"
        const val EXTRA_SESSION = "session"
        // Results still awaited, keyed by session id
        internal val pending = ConcurrentHashMap<Int, CompletableDeferred<InstallOutcome>>()

        /**
         * The extension decides first, and the zip contents decide only for other names. For
         * example, "app.apks" is true and "app.apk" is false. A "pack.zip" holding base.apk with
         * no top-level manifest is true. An unreadable or non-zip file falls back to false.
         */
        fun isBundle(file: File): Boolean {
            val ext = file.name.substringAfterLast('.', "").lowercase()
            if (ext in setOf("apks", "xapk", "apkm")) return true
            if (ext == "apk") return false
            // Unknown extension: treat it as a bundle only if it is a zip without
            // a manifest of its own that holds .apk entries.
            return runCatching {
                ZipFile(file).use { z ->
                    z.getEntry("AndroidManifest.xml") == null &&
                        Collections.list(z.entries()).any { it.name.endsWith(".apk") }
                }
            }.getOrDefault(false)
        }
    }

    suspend fun install(file: File, device: DeviceProfile): InstallOutcome =
        withContext(Dispatchers.IO) {
            // Resolve the part list up front; bundles stay open until staging finishes
            val zip = if (isBundle(file)) ZipFile(file) else null
            // Each part pairs a bare file name with a lambda that opens its stream. Only the
            // stream currently being written is open.
            val parts: List<Pair<String, () -> InputStream>> = if (zip != null) {
                val apks = Collections.list(zip.entries())
                    .filter { !it.isDirectory && it.name.endsWith(".apk", true) }
                // SplitSelector sees only the file names with their folders stripped, and entries
                // are kept by matching that bare name against its answer.
                val chosen = SplitSelector.select(
                    apks.map { it.name.substringAfterLast('/') }, device
                ).toSet()
                apks.filter { it.name.substringAfterLast('/') in chosen }
                    .map { it.name.substringAfterLast('/') to { zip.getInputStream(it) } }
                    .also {
                        // Returning from withContext skips session creation, so no session or
                        // pending entry exists for an empty selection; the bundle is closed first.
                        if (it.isEmpty()) {
                            zip.close()
                            return@withContext InstallOutcome.Failure("Bundle contains no installable APK for this device")
                        }
                    }
            } else listOf("base.apk" to { FileInputStream(file) })

            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                // setRequireUserAction exists only from API 31, so older versions create the
                // session without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
            // A bundle is closed before a failure to create the session is passed on.
            val sessionId = runCatching { packageInstaller.createSession(params) }.onFailure { zip?.close() }.getOrThrow()
            val deferred = CompletableDeferred<InstallOutcome>()
            // The entry is registered before commit, so the result cannot be delivered before its
            // deferred exists.
            pending[sessionId] = deferred
            try {
                packageInstaller.openSession(sessionId).use { session ->
                    for ((name, open) in parts) {
                        open().use { input ->
                            session.openWrite(name, 0, -1).use { out ->
                                input.copyTo(out, 131072)
                                session.fsync(out)
                            }
                        }
                    }
                    val intent = Intent(context, InstallResultReceiver::class.java)
                        .setAction(ACTION_RESULT).putExtra(EXTRA_SESSION, sessionId)
                    // From API 31 a PendingIntent must state its mutability, and a mutable one
                    // lets the installer add its status extras. Using sessionId as the request
                    // code keeps each session's intent distinct.
                    val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
                    val receiver = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                    session.commit(receiver.intentSender)
                }
                // The bundle stays open until every part has been streamed. It can close once the
                // commit is sent.
                zip?.close()
                deferred.await()
            } catch (e: Exception) {
                zip?.close()
                // This call is wrapped so a failure to abandon does not replace the original
                // error.
                runCatching { packageInstaller.abandonSession(sessionId) }
                pending.remove(sessionId)
                InstallOutcome.Failure(e.message ?: "Install failed")
            }
        }
}
