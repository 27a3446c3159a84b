/*
 * Downloads, checks and installs queued app listings one at a time, and publishes every task's
 * progress as a StateFlow list. enqueue adds tasks and starts a single worker coroutine. The
 * worker takes the first QUEUED task, runs it as a child job and joins it before it looks for the
 * next one. runTask moves a task from DOWNLOADING through VERIFYING and WAITING_FOR_USER to a
 * final state, and falls back to catalog alternatives when every origin fails. All state changes
 * go through set, and cancel both marks a task and cancels the running child job.
 */
package app.linkapp.tv.install

import android.content.Context
import app.linkapp.tv.core.Hashing
import app.linkapp.tv.data.ApiClient
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.LocalStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Install queue that downloads, checks and installs one app at a time; failures keep a reason
 * in the task message.
 */
class InstallManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val downloader: Downloader,
    private val installer: Installer,
    private val local: LocalStore,
) {
    /**
     * Holds the downloaded packages; downloadedFiles lists this directory and runTask writes into
     * it.
     */
    private val dir = File(context.cacheDir, "downloads")
    private val _tasks = MutableStateFlow<List<InstallTask>>(emptyList())
    val tasks: StateFlow<List<InstallTask>> = _tasks
    /**
     * Non-null while the loop runs; startWorker checks isActive so a second loop is not launched.
     */
    private var worker: Job? = null
    private val queueLock = Mutex()
    // The job currently downloading, so cancel() can stop its transfer, not just its state.
    private var current: Job? = null

    /**
     * Worked example: the list holds a finished A and an active B, and A and B are enqueued. The
     * finished A is dropped, B stays, and a fresh task is added only for A, because B is still
     * active.
     */
    fun enqueue(listings: List<AppListing>) {
        _tasks.update { list ->
            val activeIds = list.filter { it.active }.map { it.listing.id }.toSet()
            // Drop finished tasks for the ids being (re-)queued so they can run again.
            val kept = list.filterNot { t -> listings.any { it.id == t.listing.id } && !t.active }
            kept + listings.filter { it.id !in activeIds }.map { InstallTask(it) }
        }
        // The worker may have stopped after emptying the queue, so it is restarted on every
        // enqueue.
        startWorker()
    }

    fun enqueue(listing: AppListing) = enqueue(listOf(listing))

    /**
     * An unknown id returns at once; otherwise the state becomes CANCELLED whatever it was before.
     */
    fun cancel(id: String) {
        val t = _tasks.value.firstOrNull { it.listing.id == id } ?: return
        // If this is the job downloading right now, stop the transfer itself.
        if (t.state == TaskState.DOWNLOADING || t.state == TaskState.VERIFYING) current?.cancel()
        set(id) { it.copy(state = TaskState.CANCELLED, message = "Cancelled") }
    }

    /**
     * Keeps only active tasks, so finished, failed and cancelled entries drop out.
     */
    fun clearFinished() = _tasks.update { list -> list.filter { it.active } }

    private fun startWorker() {
        if (worker?.isActive == true) return
        worker = scope.launch {
            while (true) {
                // A null result, meaning no QUEUED task is left, ends the loop and lets the worker
                // job finish.
                val next = queueLock.withLock {
                    _tasks.value.firstOrNull { it.state == TaskState.QUEUED }
                } ?: break
                // Keep a handle so cancel() can abort the transfer, not just mark it cancelled.
                val job = launch { runTask(next.listing) }
                current = job
                // Joining makes tasks run strictly one after another.
                job.join()
                // A task cancelled mid-transfer never reached a terminal state of its own.
                val now = _tasks.value.firstOrNull { it.listing.id == next.listing.id }
                // cancel() already marks the task CANCELLED. This catches a child job that stopped
                // while the list still showed DOWNLOADING.
                if (now?.state == TaskState.DOWNLOADING) {
                    set(next.listing.id) { it.copy(state = TaskState.CANCELLED, message = "Cancelled") }
                }
            }
        }
    }

    private suspend fun runTask(l: AppListing) {
        var complete: File? = null
        val id = l.id
        try {
            set(id) { it.copy(state = TaskState.DOWNLOADING, message = null) }
            val ext = l.downloadUrl.substringBefore('?').substringAfterLast('.', "apk").lowercase()
                .let { if (it in setOf("apk", "apks", "xapk", "apkm")) it else "apk" }
            // Ids starting with "dl:" are hashed into the file name; other ids are used as is,
            // cleaned up.
            val fileKey = if (id.startsWith("dl:")) "dl" + id.hashCode().toUInt().toString() else safe(id)
            // The file name joins the cleaned title and the key; the same listing always maps to
            // the same file.
            val dest = File(dir, "${safe(l.title)}-$fileKey.$ext")
            // Try every origin in turn: the listing's URL first, then its mirrors.
            val urls = (listOf(l.downloadUrl) + l.mirrors).distinct()
            try {
                // Progress callbacks write the downloaded byte count and the total into the task
                // on each report.
                downloader.download(urls, dest, l.sha256) { d, t ->
                    set(id) { it.copy(downloaded = d, total = t) }
                }
            } catch (primaryFailure: Exception) {
                // The download failed. Ask the catalog for another build of this same app and
                // report the broken link; "dl:" ids have no catalog entry and get no alternatives.
                val alternatives = if (id.startsWith("dl:")) emptyList()
                    else runCatching { api.alternatives(id) }.getOrDefault(emptyList())
                    // A substitute is only acceptable when it is signed by the same developer as
                    // what was asked for.
                    .filter {
                        // If the listing names no signer, any alternative is allowed. Otherwise
                        // the alternative must name one that matches, ignoring format.
                        l.signerSha256 == null || (it.signerSha256 != null &&
                            Hashing.equalsIgnoreFormat(it.signerSha256, l.signerSha256))
                    }
                // With no usable alternative, the first download error is the one reported to the
                // task.
                if (alternatives.isEmpty()) throw primaryFailure
                if (!id.startsWith("dl:")) {
                    // Reporting errors are swallowed so they cannot abort the fallback.
                    runCatching { api.reportBrokenLink(id, primaryFailure.message ?: "download failed") }
                }
                // Each alternative is fetched from its own origins and checked against its own hash.
                var lastFailure: Exception = primaryFailure
                var fetched = false
                for (alt in alternatives) {
                    val alternateUrls = (listOf(alt.downloadUrl) + alt.mirrors).distinct()
                    try {
                        downloader.download(alternateUrls, dest, alt.sha256) { d, t ->
                            set(id) { it.copy(downloaded = d, total = t, message = "Using another source") }
                        }
                        fetched = true
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        lastFailure = e
                    }
                }
                if (!fetched) throw lastFailure
            }
            // Set only after a successful download, so the outer catch deletes the file only when
            // it was fully fetched.
            complete = dest
            set(id) { it.copy(state = TaskState.VERIFYING) }

            // Content checks before handing to the system.
            if (!Installer.isBundle(dest)) {
                // Bundles skip these checks; only single APKs are parsed for package name and
                // signer.
                val meta = PackageTools.inspectApk(context, dest)
                    ?: error("Downloaded file is not a valid app")
                if (l.packageName != null && meta.packageName != l.packageName)
                    error("Package name does not match the listing")
                // The check is skipped when either side has no signer hash.
                if (l.signerSha256 != null && meta.signerSha256 != null &&
                    !Hashing.equalsIgnoreFormat(meta.signerSha256, l.signerSha256)
                ) error("Signature does not match the listing; not installing")
                // Refuse an update signed differently from the installed app.
                val installed = PackageTools.installed(context, meta.packageName)
                // An installed package is looked up again among the user apps to get its signer
                // for comparison.
                if (installed != null) {
                    val existing = PackageTools.userApps(context)
                        .firstOrNull { it.packageName == meta.packageName }
                    if (existing?.signerSha256 != null && meta.signerSha256 != null &&
                        !Hashing.equalsIgnoreFormat(existing.signerSha256, meta.signerSha256)
                    ) error("This version is signed by a different developer than the installed app")
                }
            }

            set(id) { it.copy(state = TaskState.WAITING_FOR_USER) }
            // The task stays in WAITING_FOR_USER while the installer runs and its outcome is
            // awaited.
            when (val r = installer.install(dest, DeviceInfo.profile(context))) {
                InstallOutcome.Success -> {
                    set(id) { it.copy(state = TaskState.INSTALLED, message = null) }
                    if (!id.startsWith("dl:")) runCatching { api.reportInstall(id) }
                    // The auto-delete preference is read once, at this moment; when it is off, the
                    // file stays in the cache.
                    if (local.autoDeleteApk.first()) dest.delete()
                }
                is InstallOutcome.Failure -> {
                    // A failed or refused install always removes the downloaded file.
                    dest.delete()
                    // Only this exact message counts as a user cancel; any other message marks the
                    // task FAILED.
                    if (r.message == "Install was cancelled") {
                        // The user cancelled the install; not a failure.
                        set(id) { it.copy(state = TaskState.CANCELLED, message = null) }
                    } else {
                        set(id) { it.copy(state = TaskState.FAILED, message = r.message) }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Must be rethrown, never converted to FAILED.
            throw e
        } catch (e: Exception) {
            // Reached by download failures, where complete is still null, and by verification
            // errors, where the file is deleted.
            complete?.delete()
            set(id) { it.copy(state = TaskState.FAILED, message = e.message ?: "Failed") }
        }
    }

    /** Downloaded files in the cache, newest first. */
    fun downloadedFiles(): List<File> =
        dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()

    /**
     * Replaces only the task whose id matches; an unknown id leaves the list unchanged.
     */
    private fun set(id: String, f: (InstallTask) -> InstallTask) =
        _tasks.update { list -> list.map { if (it.listing.id == id) f(it) else it } }

    /**
     * Example: "My App!" becomes "My_App_". Each run of other characters collapses into one
     * underscore, and the result is cut to 40 characters.
     */
    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(40)
}
