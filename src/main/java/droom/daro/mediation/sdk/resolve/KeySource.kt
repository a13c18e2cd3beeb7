/*
 * Declares what KeySystem.start hands back: cache lookups, the cache weight, log identities, and
 * key resolution in plain, init-awaiting and recovering forms. The recovering form throws
 * KeyResolutionException when a key stays unresolved.
 */
package droom.daro.mediation.sdk.resolve

import droom.daro.mediation.sdk.cache.CacheEntry
import droom.daro.mediation.sdk.model.ResolvedKey

/**
 * Where the SDK gets ad unit keys and their log identities from.
 */
internal interface KeySource {
    val cacheWeight: Float

    fun lookupCache(key: String): CacheEntry?

    fun resolveIdentity(key: String): AdUnitLogIdentity

    fun resolveKey(key: String): ResolvedKey?

    fun resolveWithEntry(key: String, entry: CacheEntry?): ResolvedKey?

    fun hasValidKey(key: String, entry: CacheEntry?): Boolean

    suspend fun resolveKeyAwait(key: String): ResolvedKey?

    suspend fun resolveWithRecovery(key: String, sawReprovisionRequired: Boolean): ResolvedKey?
}

/**
 * A key that stayed unresolved after every recovery step.
 */
internal class KeyResolutionException(message: String) : Exception(message)

/**
 * Whose key material decrypts a key.
 */
internal enum class KeyScope {
    APP_SPECIFIC,
}
