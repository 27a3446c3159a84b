/*
 * Keeps the app's on-device settings and small lists in one Preferences DataStore reached through
 * context.dataStore. Each list or set setting is exposed as a Flow that decodes a JSON array
 * string on every emission, and each change to it runs inside a single edit transaction that
 * decodes, modifies and re-encodes that string. Scalar settings map absent keys to fixed defaults
 * in their Flows. The only in-memory state is the device id, which deviceId loads or creates once
 * and deviceIdBlocking reuses. Every mutator returns the Preferences snapshot produced by its
 * edit.
 */
package app.linkapp.tv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

private val dataStores = HashMap<String, DataStore<Preferences>>()

/** The one Preferences DataStore on this context's settings file; DataStore allows one per file. */
internal val Context.dataStore: DataStore<Preferences>
    get() = synchronized(dataStores) {
        val file = File(filesDir, "datastore/settings.preferences_pb")
        dataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }

/**
 * Local, on-device state. DataStore (Preferences) is the canonical store
 * for everything stored locally — list values are persisted as a JSON
 * string blob.
 */
class LocalStore(
    private val context: Context,
) {
    /**
     * ignoreUnknownKeys lets a stored element that carries fields the serializer doesn't know
     * still decode. Without it, decodeList would turn the whole list into an empty one.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * These strings are the persisted key names, so renaming one leaves the data stored under the
     * old name unread. Sets share the same JSON-list string encoding as lists.
     */
    internal object K {
        val DeviceId = stringPreferencesKey("device_id")
        val SavedStores = stringPreferencesKey("saved_stores")
        val RecentCodes = stringPreferencesKey("recent_codes")
        val Followed = stringPreferencesKey("followed_stores")
        val Favorites = stringPreferencesKey("favorites")
        val ConsentDecided = booleanPreferencesKey("bw_consent_decided")
        val ConsentGranted = booleanPreferencesKey("bw_consent_granted")
        val ConsentAt = longPreferencesKey("bw_consent_at")
        val AutoDeleteApk = booleanPreferencesKey("auto_delete_apk")
        val HideIncompatible = booleanPreferencesKey("hide_incompatible")
        val AdvancedFlowStartedAt = longPreferencesKey("advanced_flow_started_at")
        val DismissedAnnouncement = stringPreferencesKey("dismissed_announcement")
        val IgnoredUpdates = stringPreferencesKey("ignored_updates")
    }

    // ── Device identity (anonymous client id) ──────────────────────

    /**
     * Stable, random, anonymous per-install id. Generated once, persisted
     * in DataStore and cached in memory afterwards.
     */
    @Volatile
    private var cachedDeviceId: String? = null

    /**
     * Returns from the cache, then from the stored value, and only creates a new random UUID when
     * neither exists.
     */
    suspend fun deviceId(): String {
        cachedDeviceId?.let { return it }
        // first() takes only the current snapshot instead of subscribing to later changes.
        val existing = context.dataStore.data.first()[K.DeviceId]
        if (existing != null) {
            cachedDeviceId = existing
            return existing
        }
        val fresh = java.util.UUID.randomUUID().toString()
        // The id is written before it is cached, so later launches read the same id back from
        // DataStore. The edit keeps an id that a concurrent first call stored already, so every
        // caller gets the one stored id.
        val stored = context.dataStore.edit { if (it[K.DeviceId] == null) deviceIdUpdate(it, fresh) }[K.DeviceId]!!
        cachedDeviceId = stored
        return stored
    }

    /**
     * Synchronous accessor for non-suspend call sites. Loads from the
     * cached value if present; otherwise performs a blocking DataStore
     * read (only safe to call from IO/background threads, never the
     * UI thread). Use [deviceId] (suspend) when in coroutine context.
     */
    fun deviceIdBlocking(): String {
        // Reads the volatile field once, so the null check and the returned value come from the
        // same read.
        val cached = cachedDeviceId
        // runBlocking holds the calling thread until the suspend lookup, and possibly the write,
        // has finished.
        return cached ?: runBlocking { deviceId() }
    }

    // ── Saved stores ────────────────────────────────────────────────────

    val savedStores: Flow<List<SavedStore>> = context.dataStore.data.map { prefs ->
        decodeList(prefs[K.SavedStores], SavedStore.serializer())
    }

    /**
     * Replaces any entry with the same id and puts the given store first. For example, saving B'
     * onto [A, B, C] where B' has B's id yields [B', A, C].
     */
    suspend fun saveStore(store: SavedStore): Preferences =
        context.dataStore.edit { prefs ->
            val list = decodeList(prefs[K.SavedStores], SavedStore.serializer())
                .filterNot { it.id == store.id }
            val updated = listOf(store) + list
            prefs[K.SavedStores] = json.encodeToString(
                ListSerializer(SavedStore.serializer()),
                updated,
            )
        }

    /**
     * An id that isn't present leaves the list unchanged, but it is still re-encoded and written
     * back.
     */
    suspend fun removeStore(id: String): Preferences =
        context.dataStore.edit { prefs ->
            val list = decodeList(prefs[K.SavedStores], SavedStore.serializer())
                .filterNot { it.id == id }
            prefs[K.SavedStores] = json.encodeToString(
                ListSerializer(SavedStore.serializer()),
                list,
            )
        }

    // ── Recent codes ────────────────────────────────────────────────────

    val recentCodes: Flow<List<String>> = context.dataStore.data.map { prefs ->
        decodeList(prefs[K.RecentCodes], String.serializer())
    }

    /**
     * Moves the code to the front with no duplicates and keeps the 8 newest. Adding "y" to
     * ["x", "y"] gives ["y", "x"].
     */
    suspend fun addRecentCode(code: String): Preferences =
        context.dataStore.edit { addRecentCodeUpdate(code, it) }

    // ── Followed stores ─────────────────────────────────────────────────

    val followedStores: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        decodeList(prefs[K.Followed], String.serializer()).toSet()
    }

    /**
     * Toggles membership of the store id in the followed set.
     */
    suspend fun toggleFollow(storeId: String): Preferences =
        toggleInSet(K.Followed, storeId)

    // ── Favorites ───────────────────────────────────────────────────────

    val favorites: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        decodeList(prefs[K.Favorites], String.serializer()).toSet()
    }

    /**
     * Toggles membership of the app id in the favorites set.
     */
    suspend fun toggleFavorite(appId: String): Preferences =
        toggleInSet(K.Favorites, appId)

    // ── Ignored updates ─────────────────────────────────────────────────

    val ignoredUpdates: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        decodeList(prefs[K.IgnoredUpdates], String.serializer()).toSet()
    }

    /**
     * Toggles whether updates for this package name are ignored.
     */
    suspend fun toggleIgnoredUpdate(packageName: String): Preferences =
        toggleInSet(K.IgnoredUpdates, packageName)

    // Adds the value if absent, removes it if present.
    private suspend fun toggleInSet(key: Preferences.Key<String>, value: String): Preferences =
        context.dataStore.edit { prefs ->
            val set = decodeList(prefs[key], String.serializer()).toMutableSet()
            // add returns false when the value is already present, which selects removal. Toggling
            // "a" on {a, b} leaves {b}, and toggling it again gives {b, a}.
            if (!set.add(value)) set.remove(value)
            // toMutableSet keeps insertion order, so the stored list keeps existing order with new
            // values appended.
            prefs[key] = json.encodeToString(
                ListSerializer(String.serializer()),
                set.toList(),
            )
        }

    // Missing, blank or malformed blobs decode to an empty list.
    internal fun <T> decodeList(raw: String?, s: KSerializer<T>): List<T> {
        // Null or whitespace-only input returns early without reaching the parser.
        if (raw.isNullOrBlank()) return emptyList()
        // Any decoding exception yields an empty list. A later edit then writes a list built from
        // that empty result, replacing the unreadable string.
        return runCatching {
            json.decodeFromString(ListSerializer(s), raw)
        }.getOrDefault(emptyList())
    }

    // ── Consent + privacy-tradeoff preferences ──────────────────────────

    /** Anonymous ratings consent: whether the user decided, what they
     *  chose, and when. */
    val consent: Flow<ConsentState> = context.dataStore.data.map { prefs ->
        ConsentState(
            decided = prefs[K.ConsentDecided] ?: false,
            granted = prefs[K.ConsentGranted] ?: false,
            decidedAtMillis = prefs[K.ConsentAt] ?: 0L,
        )
    }

    /**
     * Every call marks consent as decided, whichever value is chosen, and restamps the time.
     */
    suspend fun setConsent(granted: Boolean): Preferences =
        context.dataStore.edit { prefs ->
            prefs[K.ConsentDecided] = true
            prefs[K.ConsentGranted] = granted
            // Epoch milliseconds from the wall clock; the consent Flow reports 0 when no decision
            // has been stored.
            prefs[K.ConsentAt] = System.currentTimeMillis()
        }

    /** Whether downloaded APKs are removed after install (default on). */
    val autoDeleteApk: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[K.AutoDeleteApk] ?: true
    }

    /**
     * Overrides the default-on value as soon as it is written.
     */
    suspend fun setAutoDeleteApk(v: Boolean): Preferences =
        context.dataStore.edit { it[K.AutoDeleteApk] = v }

    /** Whether incompatible apps are hidden (default off). */
    val hideIncompatible: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[K.HideIncompatible] ?: false
    }

    /**
     * Overrides the default-off value as soon as it is written.
     */
    suspend fun setHideIncompatible(v: Boolean): Preferences =
        context.dataStore.edit { it[K.HideIncompatible] = v }

    // ── Advanced-flow gateways + announcement dismissal ─────────────────

    /** When the user last started an advanced flow; 0 if never. */
    val advancedFlowStartedAt: Flow<Long> = context.dataStore.data.map { prefs ->
        prefs[K.AdvancedFlowStartedAt] ?: 0L
    }

    /** Stamps the advanced-flow start time with the current time. */
    suspend fun markAdvancedFlowStarted(): Preferences =
        context.dataStore.edit { it[K.AdvancedFlowStartedAt] = System.currentTimeMillis() }

    /** The id of the last dismissed announcement, or empty if none. */
    val dismissedAnnouncement: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[K.DismissedAnnouncement] ?: ""
    }

    /**
     * Holds a single id, so dismissing a new announcement replaces the previously stored one.
     */
    suspend fun dismissAnnouncement(id: String): Preferences =
        context.dataStore.edit { it[K.DismissedAnnouncement] = id }

}
