/*
 * Stand-in for the app's JSON backend, which can't be had here: a small HTTP server on localhost
 * that answers every endpoint ApiClient and UsagePing call, worked out from stubs/catalog.json and
 * the APKs and split bundles the build makes from stubs/apks (target/stub-apks), and redirects
 * the Downloader codes catalog.json lists (GET /dl/<code>) to their APK. Listings carry
 * each file's real size and SHA-256, and failures use the {error, message} body the client parses.
 */
package app.linkapp.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubBackend(
    port: Int,
    catalog: File = File("stubs/catalog.json"),
    private val apkDir: File = File("target/stub-apks"),
) {
    private val data = Json.parseToJsonElement(catalog.readText()).jsonObject
    private val stores = data.getValue("stores").jsonArray.map { it.jsonObject }
    private val apps = data.getValue("apps").jsonArray.map { it.jsonObject }
    private val installs = HashMap<String, Long>()
    val reports = mutableListOf<Pair<String, String>>()
    val pings = mutableListOf<String>()
    /** While set, each request waits until it is counted down, so a test can keep a fetch in flight. */
    @Volatile var gate: CountDownLatch? = null
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val pageSize = 3

    init {
        server.createContext("/") { ex ->
            gate?.await()
            val (status, body) = try { route(ex) } catch (e: Exception) { 500 to error("internal", e.message) }
            if (body is ByteArray) send(ex, status, body, "application/vnd.android.package-archive")
            else send(ex, status, body.toString().toByteArray(), "application/json")
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(code: String, message: String?) = buildJsonObject { put("error", code); put("message", message) }

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path.trim('/').split('/')
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().decodeToString()
        val host = "http://" + ex.requestHeaders.getFirst("Host") + "/"
        val post = ex.requestMethod == "POST"
        return when {
            path[0] == "apks" && path.size == 2 -> File(apkDir, path[1]).takeIf { it.isFile }?.let { 200 to it.readBytes() }
                ?: (404 to error("not_found", "No such file"))
            path[0] == "dl" && path.size == 2 -> data["downloaderCodes"]?.jsonObject?.get(path[1])?.let {
                ex.responseHeaders.add("Location", host + "apks/" + it.jsonPrimitive.content); 302 to ByteArray(0)
            } ?: (404 to error("not_found", "No such Downloader code"))
            path.getOrNull(0) != "v1" -> 404 to error("not_found", "Unknown path")
            post && path.drop(1) == listOf("stores", "resolve") -> resolve(Json.parseToJsonElement(body).jsonObject)
            post && path.drop(1) == listOf("updates", "check") -> 200 to buildJsonObject {
                put("updates", JsonArray(updates(Json.parseToJsonElement(body).jsonObject).map { listing(it, host) }))
            }
            post && path.drop(1) == listOf("stats", "ping") -> {
                val id = Json.parseToJsonElement(body).jsonObject["id"]?.jsonPrimitive?.content
                if (id.isNullOrBlank()) 400 to error("bad_request", "Missing id") else { pings += id; 200 to JsonObject(emptyMap()) }
            }
            path.size == 4 && path[1] == "stores" && path[3] == "apps" -> {
                val store = stores.firstOrNull { str(it, "id") == path[2] } ?: return 404 to error("not_found", "No such store")
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (str(store, "pin") != null && token != tokenFor(store)) return 401 to error("unauthorized", "This store needs its PIN")
                200 to page(apps.filter { str(it, "storeId") == str(store, "id") }, q, host)
            }
            path.drop(1) == listOf("public", "apps") ->
                200 to page(apps.filter { a -> publicStoreIds().contains(str(a, "storeId")) }, q, host)
            path.drop(1) == listOf("public", "stores") -> {
                val term = q["q"]?.lowercase().orEmpty()
                val found = stores.filter { it["isPublic"]?.jsonPrimitive?.booleanOrNull == true }
                    .filter { term in str(it, "name")!!.lowercase() || term in str(it, "code")!! }
                200 to buildJsonObject { put("items", JsonArray(found.map(::storeJson))); put("page", 1); put("hasMore", false) }
            }
            path.size >= 3 && path[1] == "apps" -> {
                val app = apps.firstOrNull { str(it, "id") == path[2] } ?: return 404 to error("not_found", "No such app")
                when (path.getOrNull(3)) {
                    null -> 200 to listing(app, host)
                    "alternatives" -> 200 to buildJsonObject {
                        val alts = apps.filter { str(it, "apk") == str(app, "apk") && it !== app }
                        put("items", JsonArray(alts.map { listing(it, host) })); put("page", 1); put("hasMore", false)
                    }
                    "installs" -> { installs.merge(path[2], 1, Long::plus); 200 to JsonObject(emptyMap()) }
                    "reports" -> {
                        reports += path[2] to Json.parseToJsonElement(body).jsonObject.getValue("reason").jsonPrimitive.content
                        200 to JsonObject(emptyMap())
                    }
                    else -> 404 to error("not_found", "Unknown path")
                }
            }
            path.drop(1) == listOf("config") -> 200 to data.getValue("config")
            else -> 404 to error("not_found", "Unknown path")
        }
    }

    private fun str(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun tokenFor(store: JsonObject) = "tok-" + str(store, "id")

    private fun publicStoreIds() = stores.filter { it["isPublic"]?.jsonPrimitive?.booleanOrNull == true }.map { str(it, "id") }

    private fun storeJson(s: JsonObject) = JsonObject(s.filterKeys { it != "pin" } + ("hasPin" to JsonPrimitive(str(s, "pin") != null)))

    private fun resolve(req: JsonObject): Pair<Int, JsonElement> {
        val code = req["code"]?.let { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }?.lowercase()
        val store = stores.firstOrNull { str(it, "code") == code } ?: return 404 to error("not_found", "No store with that code")
        val pin = str(store, "pin")
        val given = req["pin"]?.let { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
        if (pin != null && given == null) return 401 to error("pin_required", "This store needs its PIN")
        if (pin != null && given != pin) return 403 to error("pin_invalid", "Wrong PIN")
        return 200 to buildJsonObject { put("store", storeJson(store)); put("token", tokenFor(store)) }
    }

    private fun long(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.longOrNull ?: 0L

    /** Filters by category, text and verified, sorts by the requested order and cuts one page. */
    private fun page(list: List<JsonObject>, q: Map<String, String>, host: String): JsonObject {
        var items = list
        q["category"]?.let { c -> items = items.filter { str(it, "category") == c } }
        q["q"]?.lowercase()?.let { t -> items = items.filter { t in str(it, "title")!!.lowercase() } }
        if (q["verified"] == "1") items = items.filter { it["verified"]?.jsonPrimitive?.booleanOrNull == true }
        items = when (q["sort"]) {
            "popular" -> items.sortedByDescending { long(it, "installs") + installs.getOrDefault(str(it, "id"), 0) }
            "liked" -> items.sortedByDescending { long(it, "likes") }
            "name" -> items.sortedBy { str(it, "title")!!.lowercase() }
            else -> items.sortedByDescending { str(it, "updatedAt").orEmpty() }
        }
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val slice = items.drop((page - 1) * pageSize).take(pageSize)
        return buildJsonObject {
            put("items", JsonArray(slice.map { listing(it, host) }))
            put("page", page)
            put("hasMore", items.size > page * pageSize)
        }
    }

    /** Apps whose package is installed at a lower version code, the highest build per package. */
    private fun updates(req: JsonObject): List<JsonObject> {
        val installed = req.getValue("packages").jsonArray.map { it.jsonObject }
            .associate { str(it, "packageName") to long(it, "versionCode") }
        return apps.filter { a -> installed[packageOf(a)]?.let { long(a, "versionCode") > it } == true }
            .groupBy { packageOf(it) }.values.map { it.maxBy { a -> long(a, "versionCode") } }
    }

    private fun packageOf(app: JsonObject) = str(app, "apk")

    /** A listing as the client reads it; size and hash come from the APK file itself. */
    private fun listing(a: JsonObject, host: String): JsonObject {
        val apk = File(apkDir, str(a, "apk") + ".apks").takeIf { it.isFile } ?: File(apkDir, str(a, "apk") + ".apk")
        val bytes = apk.readBytes()
        val store = stores.first { str(it, "id") == str(a, "storeId") }
        val extra = mapOf(
            "storeCode" to JsonPrimitive(str(store, "code")),
            "packageName" to JsonPrimitive(packageOf(a)),
            "sizeBytes" to JsonPrimitive(bytes.size),
            "sha256" to JsonPrimitive(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }),
            "downloadUrl" to JsonPrimitive(host + "apks/" + apk.name),
            "installs" to JsonPrimitive(long(a, "installs") + installs.getOrDefault(str(a, "id"), 0)),
            "linkStatus" to JsonPrimitive(if (apk.isFile) "ok" else "dead"),
        )
        return JsonObject(a.filterKeys { it != "apk" } + extra)
    }
}
