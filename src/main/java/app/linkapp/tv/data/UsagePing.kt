/*
 * Sends a JSON ping to the stats endpoint when the app comes to the foreground, throttled by two
 * preference keys: "last", the time of the last successful ping, and "first_sent", set once any
 * ping succeeds. Both keys are written only after a successful response, so a failed ping leaves
 * the throttle and the flag unchanged.
 */
package app.linkapp.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts a usage ping when the app comes to the foreground, at most once per
 * [SESSION_GAP_MS] after the last successful ping.
 */
internal class UsagePing(
    context: Context,
    private val baseUrl: String,
    private val http: OkHttpClient,
    private val installId: suspend () -> String,
    private val version: String,
) {
    private val prefs = context.getSharedPreferences("usage", Context.MODE_PRIVATE)

    suspend fun onAppForeground(now: Long = System.currentTimeMillis()): Unit = withContext(Dispatchers.IO) {
        val lastMs = prefs.getLong("last", 0L)
        // With no stored time, lastMs is 0, so the first call passes; after a success at now=0,
        // later calls are skipped until now reaches 1,800,000. A clock set back below lastMs also
        // skips.
        if (now - lastMs < SESSION_GAP_MS) return@withContext
        // Stays true across failed attempts until one succeeds.
        val first = !prefs.getBoolean("first_sent", false)
        val body = JSONObject()
            .put("app", "linkyourapp")
            .put("id", installId())
            .put("v", version)
            .put("first", first)
            .toString()
        // Failures are ignored; the next foreground event retries.
        runCatching {
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/v1/stats/ping")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(req).execute().use { response ->
                if (response.isSuccessful) {
                    // Both keys are saved in one edit, and apply writes them asynchronously.
                    prefs.edit().putLong("last", now).putBoolean("first_sent", true).apply()
                }
            }
        }
    }

    companion object {
        const val SESSION_GAP_MS = 30L * 60L * 1_000L
    }
}
