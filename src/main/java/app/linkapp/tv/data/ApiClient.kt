/*
 * Wraps a JSON HTTP API in suspend methods. Each public call builds a path plus optional query
 * parameters or a body, sends it through get or post, and decodes the returned text with the
 * shared json instance. Both helpers end in execute. It runs the blocking OkHttp call on the IO
 * dispatcher, adds the device header and any bearer token, and turns an unsuccessful status into
 * ApiException.
 */
package app.linkapp.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente de la API v1.
 * Todo es JSON. Cada llamada es suspend y, ante una respuesta no exitosa,
 * lanza ApiException con el código y el mensaje que devuelva el backend.
 */
class ApiClient(
    baseUrl: String,
    private val http: OkHttpClient,
    private val deviceId: () -> String,
) {
    private val base = baseUrl.toHttpUrl()
    /**
     * Unknown response keys are ignored. Null properties are left out when encoding, missing keys
     * decode as null, and default-valued fields are still written.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    private val jsonType = "application/json".toMediaType()

    suspend fun resolveStore(code: String?, pin: String?): ResolveStoreResponse =
        json.decodeFromString(ResolveStoreResponse.serializer(),
            post("v1/stores/resolve", json.encodeToString(ResolveStoreRequest.serializer(), ResolveStoreRequest(code, pin))))

    /**
     * storeApps is the only call that forwards a token, so it is the only request that can carry
     * an Authorization header.
     */
    suspend fun storeApps(
        storeId: String, token: String?,
        category: String? = null, query: String? = null,
        sort: SortOrder = SortOrder.UPDATED, page: Int = 1,
    ): Page<AppListing> = json.decodeFromString(Page.serializer(AppListing.serializer()),
        get("v1/stores/$storeId/apps", mapOf(
            "category" to category, "q" to query, "sort" to sort.key, "page" to page.toString(),
        ), token))

    /**
     * verifiedOnly = false maps to null, so the verified parameter is omitted rather than sent as
     * "0".
     */
    suspend fun publicApps(
        category: String? = null, query: String? = null,
        sort: SortOrder = SortOrder.UPDATED, period: String? = null,
        verifiedOnly: Boolean = false, page: Int = 1,
    ): Page<AppListing> = json.decodeFromString(Page.serializer(AppListing.serializer()),
        get("v1/public/apps", mapOf(
            "category" to category, "q" to query, "sort" to sort.key,
            "period" to period, "verified" to (if (verifiedOnly) "1" else null),
            "page" to page.toString(),
        )))

    /**
     * The response is decoded as a Page, but only its items are returned.
     */
    suspend fun searchStores(query: String?): List<Store> =
        json.decodeFromString(Page.serializer(Store.serializer()),
            get("v1/public/stores", mapOf("q" to query))).items

    suspend fun app(id: String): AppListing =
        json.decodeFromString(AppListing.serializer(), get("v1/apps/$id"))

    suspend fun alternatives(id: String): List<AppListing> =
        json.decodeFromString(Page.serializer(AppListing.serializer()),
            get("v1/apps/$id/alternatives")).items

    /**
     * The response text is discarded, but a failure status still throws.
     */
    suspend fun reportInstall(id: String) {
        post("v1/apps/$id/installs", "{}")
    }

    suspend fun reportBrokenLink(id: String, reason: String) {
        // The reason goes through the String serializer so quotes and backslashes are escaped,
        // e.g. a"b becomes "a\"b".
        post("v1/apps/$id/reports", """{"reason":${json.encodeToString(String.serializer(), reason)}}""")
    }

    suspend fun checkUpdates(installed: List<InstalledPackage>): UpdateCheckResponse =
        json.decodeFromString(UpdateCheckResponse.serializer(),
            post("v1/updates/check", json.encodeToString(UpdateCheckRequest.serializer(),
                UpdateCheckRequest(installed))))

    suspend fun config(): AppConfig =
        json.decodeFromString(AppConfig.serializer(), get("v1/config"))

    // ---- transporte ----

    private suspend fun get(
        path: String, query: Map<String, String?> = emptyMap(), token: String? = null,
    ): String {
        // Los parámetros nulos o vacíos no se envían.
        val url = base.newBuilder().addPathSegments(path).apply {
            // With category = null and q = "", only sort and page reach the URL.
            for ((k, v) in query) if (!v.isNullOrBlank()) addQueryParameter(k, v)
        }.build()
        return execute(Request.Builder().url(url).get(), token)
    }

    private suspend fun post(path: String, body: String, token: String? = null): String {
        // addPathSegments splits the path on slashes and encodes each segment.
        val url = base.newBuilder().addPathSegments(path).build()
        return execute(Request.Builder().url(url).post(body.toRequestBody(jsonType)), token)
    }

    private suspend fun execute(builder: Request.Builder, token: String?): String =
        withContext(Dispatchers.IO) {
            // deviceId is invoked on every request, so its value is read at call time.
            builder.header("X-Device-Id", deviceId())
            if (token != null) builder.header("Authorization", "Bearer $token")
            // use closes the response even when the error branch throws.
            http.newCall(builder.build()).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    // An empty or non-JSON error body falls back to "http_<code>", e.g.
                    // "http_502", with a null message.
                    val err = runCatching {
                        json.decodeFromString(ApiError.serializer(), text)
                    }.getOrNull()
                    throw ApiException(res.code, err?.error ?: "http_${res.code}", err?.message)
                }
                text
            }
        }
}
