/*
 * Downloads a file with OkHttp, trying mirror URLs in turn, resuming partial files with Range
 * requests and checking a SHA-256 before returning. download runs the URL loop on the IO
 * dispatcher and calls fetch for each URL. fetch writes bytes at the resume offset and reports
 * progress, and the hash check then decides whether to return or move on. The target file is the
 * state shared between attempts. Cancellation ends the loop instead of moving on to the next URL.
 */
package app.linkapp.tv.install

import app.linkapp.tv.core.Hashing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext

/**
 * Resumable downloads with multi-source failover and integrity verification.
 */
class Downloader(private val http: OkHttpClient) {

    /** Download to [target], trying each URL in order, then verify [expectedSha256]. */
    suspend fun download(
        urls: List<String>,
        target: File,
        expectedSha256: String?,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // An empty list throws IllegalArgumentException before any attempt.
        require(urls.isNotEmpty()) { "No download URL" }
        var lastError: Exception? = null
        for ((i, url) in urls.withIndex()) {
            try {
                // Only the first URL may resume from bytes already on disk; every later URL starts
                // from zero.
                if (i > 0) target.delete() // never mix bytes from two hosts
                fetch(url, target, onProgress)
                if (expectedSha256 != null) {
                    // A mismatch deletes the file and counts as this URL's failure, so the next
                    // URL downloads afresh.
                    val actual = Hashing.sha256(target)
                    if (!Hashing.equalsIgnoreFormat(actual, expectedSha256)) {
                        target.delete()
                        throw DownloadException(
                            "File changed since it was checked (hash mismatch)",
                        )
                    }
                }
                return@withContext target
            } catch (e: Exception) {
                // If the coroutine was cancelled, this throws CancellationException instead of
                // recording the error and trying another URL.
                coroutineContext.ensureActive()
                lastError = e
            }
        }
        // Once every URL has failed, the last URL's error is thrown.
        throw lastError ?: DownloadException("Download failed")
    }

    private suspend fun fetch(url: String, target: File, onProgress: (Long, Long) -> Unit) {
        target.parentFile?.mkdirs()
        // The existing length is the resume offset; for example, a 1000-byte partial file requests
        // bytes=1000-.
        var resume = if (target.exists()) target.length() else 0L
        val req = Request.Builder().url(url).apply {
            if (resume > 0) header("Range", "bytes=$resume-")
        }.build()
        http.newCall(req).execute().use { res ->
            if (res.code == 416 && resume > 0) {
                // Range not satisfiable: maybe already complete (verified by hash by caller)
                val total = res.header("Content-Range")?.substringAfter('/')?.trim()?.toLongOrNull()
                // A Content-Range total equal to the file length means the file is already whole.
                // Otherwise the partial file is dropped and fetch recurses with no Range header,
                // so this branch cannot repeat.
                if (total == resume) { onProgress(resume, resume); return }
                target.delete(); return fetch(url, target, onProgress)
            }
            if (!res.isSuccessful) {
                // Only 5xx codes are marked retryable.
                throw DownloadException("Server returned ${res.code}", retryable = res.code >= 500)
            }
            val body = res.body ?: throw DownloadException("Empty response")
            val contentType = body.contentType()?.toString().orEmpty()
            // An HTML body means a web page, so the error is marked not retryable.
            if (contentType.startsWith("text/html")) {
                throw DownloadException("Link opens a web page, not a file", retryable = false)
            }
            // Bytes are appended only when the server honoured Range with 206. A 200 reply to a
            // ranged request resets the offset and truncates the file.
            val appendMode = res.code == 206 && resume > 0
            if (!appendMode) resume = 0L
            // For example, a 206 reply carrying 4000 bytes after offset 1000 gives 5000; an
            // unknown length gives -1.
            val total = if (body.contentLength() > 0) body.contentLength() + resume else -1L

            RandomAccessFile(target, "rw").use { raf ->
                if (!appendMode) raf.setLength(0)
                raf.seek(resume)
                val buf = ByteArray(128 * 1024)
                var done = resume
                var lastReport = 0L
                body.byteStream().use { input ->
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buf)
                        if (read < 0) break
                        raf.write(buf, 0, read)
                        done += read
                        // Progress is reported only once more than 256 KiB has arrived since the
                        // last report.
                        if (done - lastReport > 256 * 1024) {
                            onProgress(done, total)
                            lastReport = done
                        }
                    }
                }
                // The final report uses done as the total when the length was unknown, so the
                // caller always sees completion.
                onProgress(done, if (total > 0) total else done)
            }
        }
    }
}
