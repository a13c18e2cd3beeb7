/*
 * LegacyKeyResolver puts one indirection in front of EncryptedKeyResolver: it picks a mapped key,
 * then decrypts that key's own cache entry.
 */
package droom.daro.mediation.sdk.keys

import droom.daro.mediation.sdk.cache.CacheEntry
import droom.daro.mediation.sdk.cache.KeyCache
import droom.daro.mediation.sdk.model.ResolvedKey
import droom.daro.mediation.sdk.resolve.KeyMaterial
import droom.daro.mediation.sdk.resolve.KeyScope

/**
 * Resolves a key from its own entry's encrypted key, decrypted with the scope's key material.
 */
internal class EncryptedKeyResolver(
    private val material: KeyMaterial,
    cache: KeyCache,
    scope: KeyScope,
) {
    /**
     * A null entry, a missing encrypted key or a failed decryption each give null.
     */
    fun resolve(key: String, entry: CacheEntry?): ResolvedKey? =
        entry?.encryptedKey?.let(material::decrypt)?.let(::ResolvedKey)
}

/**
 * Resolves a key through its legacy mapping, the entry's strategy key or else the bundled one:
 * the mapped strategy key's own cache entry holds the encrypted key.
 */
internal class LegacyKeyResolver(
    material: KeyMaterial,
    private val cache: KeyCache,
    private val bundled: Map<String, String>,
    scope: KeyScope,
) {
    private val mappedResolver = EncryptedKeyResolver(material, cache, scope)

    private fun mapping(key: String, entry: CacheEntry?): String? = entry?.strategyKey ?: bundled[key]

    /**
     * This is true even when the mapped key has no cache entry, so it can be true while resolve
     * returns null.
     */
    fun hasMapping(key: String, entry: CacheEntry?): Boolean = mapping(key, entry) != null

    /**
     * Only one hop is taken: the mapped entry's encrypted key is used, never its strategy key. For
     * example, an entry with strategy key du_main and no encrypted key resolves to du_main's
     * decrypted value.
     */
    fun resolve(key: String, entry: CacheEntry?): ResolvedKey? =
        mapping(key, entry)?.let { mappedResolver.resolve(it, cache.getEntry(it)) }
}
