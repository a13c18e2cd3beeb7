/*
 * Persists the init answer in private SharedPreferences as a JSON string of entries, a weight and
 * an init-failed flag. The entries are decoded once, at construction, into the map that getEntry
 * and hasData read, while weight and initFailed read the preferences on every call.
 */
package droom.daro.mediation.sdk.cache

import android.content.Context
import droom.daro.core.data.network.model.InitResponseDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private const val PREFS_NAME = "daro_key_cache"
private const val ENTRIES = "entries"
private const val WEIGHT = "weight"
private const val INIT_FAILED = "init_failed"

/**
 * One key's data as the init API delivered it.
 */
@Serializable
internal data class CacheEntry(
    val adUnitId: String?,
    val strategyKey: String?,
    val encryptedKey: String?,
)

/**
 * The init API's data, kept in SharedPreferences for the next launch.
 */
internal class KeyCache(context: Context) {
    internal val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Volatile, so that a map swapped in by saveInitData on one thread is seen by readers on other
     * threads.
     */
    @Volatile
    internal var entries: Map<String, CacheEntry> =
        prefs.getString(ENTRIES, null)?.let { Json.decodeFromString(it) } ?: emptyMap()

    /**
     * An init answer with no entries leaves this false.
     */
    val hasData: Boolean
        get() = entries.isNotEmpty()

    val weight: Float
        get() = prefs.getFloat(WEIGHT, 0f)

    /** Set when an init and its blocking retry both failed; cleared by the next saved init. */
    val initFailed: Boolean
        get() = prefs.getBoolean(INIT_FAILED, false)

    fun getEntry(key: String): CacheEntry? = entries[key]
}

/**
 * Replaces the cached entries and weight with the response's and clears the init-failed flag.
 */
internal fun saveInitData(cache: KeyCache, dto: InitResponseDto) {
    // associate keeps the last entry when a key appears twice.
    val entries = dto.entries.associate { it.key to CacheEntry(it.adUnitId, it.strategyKey, it.encryptedKey) }
    cache.prefs.edit()
        .putString(ENTRIES, Json.encodeToString(entries))
        .putFloat(WEIGHT, dto.weight)
        .putBoolean(INIT_FAILED, false)
        .apply()
    // apply updates the in-memory preferences at once and writes to disk later, so a KeyCache
    // built afterwards in the same process already reads the new data.
    cache.entries = entries
}

internal fun markInitFailed(cache: KeyCache) {
    cache.prefs.edit().putBoolean(INIT_FAILED, true).apply()
}
