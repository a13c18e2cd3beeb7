package droom.daro.mediation.sdk.resolve

import droom.daro.mediation.sdk.cache.CacheEntry
import droom.daro.mediation.sdk.cache.KeyCache
import droom.daro.mediation.sdk.keys.EncryptedKeyResolver
import droom.daro.mediation.sdk.keys.LegacyKeyResolver
import droom.daro.mediation.sdk.model.ResolvedKey

/**
 * Self-contained key resolver — resolves keys from the cache entry through the encrypted
 * resolver, falling back to the legacy resolver, and waits for the init API on a miss.
 */
internal class KeyResolver(
    private val encryptedResolver: EncryptedKeyResolver,
    private val legacyResolver: LegacyKeyResolver,
    private val cache: KeyCache,
    private val awaitInitApi: suspend () -> Unit,
    private val bundledSdkKeys: Map<String, String>,
) : KeySource {

    override val cacheWeight: Float
        get() = cache.weight

    override fun lookupCache(key: String): CacheEntry? {
        return cache.getEntry(key)
    }

    override fun resolveIdentity(key: String): AdUnitLogIdentity {
        return buildIdentity(
            adUnitKey = key,
            entry = cache.getEntry(key),
            bundledSdkKeys = bundledSdkKeys,
        )
    }

    override fun resolveKey(key: String): ResolvedKey? {
        val entry = cache.getEntry(key)
        return resolveWithEntry(key, entry)
    }

    /**
     * The encrypted resolver wins; the legacy resolver is consulted only when it returns null.
     */
    override fun resolveWithEntry(key: String, entry: CacheEntry?): ResolvedKey? {
        return encryptedResolver.resolve(key, entry)
            ?: legacyResolver.resolve(key, entry)
    }

    /**
     * Validity depends only on a legacy mapping existing, not on whether decryption would succeed.
     */
    override fun hasValidKey(key: String, entry: CacheEntry?): Boolean {
        return legacyResolver.hasMapping(key, entry)
    }

    /**
     * Resolve a key, waiting for the init API if needed.
     *
     * Recovery order:
     * 1. cache → resolve immediately
     * 2. cache miss → await init API → resolve from the refreshed cache entry
     * 3. still unresolved → null
     */
    override suspend fun resolveKeyAwait(key: String): ResolvedKey? {
        // Only KeyResolutionException becomes null; any other exception propagates to the caller.
        return try {
            resolveWithRecovery(key, false)
        } catch (_: KeyResolutionException) {
            null
        }
    }

    override suspend fun resolveWithRecovery(
        key: String,
        sawReprovisionRequired: Boolean,
    ): ResolvedKey? {
        // This pre-init snapshot is kept for the error choice below, because the refreshed entry
        // may no longer hold the mapping.
        val before = cache.getEntry(key)

        // 1. cache
        val cached = resolveWithEntry(key, before)
        if (cached != null) return cached

        // 2. init API
        awaitInitApi()

        // The cache must be read again: a successful init saves new data into it.
        val afterApi = cache.getEntry(key)

        // 3. refreshed entry
        val afterEntry = resolveWithEntry(key, afterApi)
        if (afterEntry != null) return afterEntry

        throw KeyResolutionException(
            when {
                // A mapping seen before or after init, or a reported reprovision, means the key
                // exists but failed to decrypt; otherwise the mapping itself is missing.
                sawReprovisionRequired ||
                    legacyResolver.hasMapping(key, before) ||
                    legacyResolver.hasMapping(key, afterApi) -> "Key decryption failed after cache, bundle and init recovery"
                else -> "Bundled key mapping missing after cache and init recovery"
            }
        )
    }
}
