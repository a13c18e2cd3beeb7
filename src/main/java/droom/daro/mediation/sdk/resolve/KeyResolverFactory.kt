/*
 * Builds a KeyResolver for the app. It reads the DARO_APP_KEY manifest metadata, turns it into key
 * bytes, and selects bundled mappings by the part of the key before its first hyphen. Both
 * resolvers get the same bytes and cache, and only the legacy one also gets the selected mappings.
 * A miss waits on the initializer's current init job and continues at once when none is set.
 */
package droom.daro.mediation.sdk.resolve

import android.content.Context
import android.content.pm.PackageManager
import droom.daro.mediation.sdk.cache.KeyCache
import droom.daro.mediation.sdk.keys.EncryptedKeyResolver
import droom.daro.mediation.sdk.keys.LegacyKeyResolver
import java.nio.ByteBuffer
import java.util.UUID

internal object KeyResolverFactory {
    fun create(
        context: Context,
        cache: KeyCache,
        initializer: Initializer,
    ): KeyResolver {
        val appKey = readAppKey(context)
        val keyBytes = appKey.toObfuscatedKeyBytes()
        val bundledMappings = BundledMappingStore.mappings
        // With no hyphen the whole key is the lookup, and an unknown project gives an empty map.
        val bundledForProject = bundledMappings[appKey.substringBefore('-')].orEmpty()
        return KeyResolver(
            EncryptedKeyResolver(keyBytes, cache, KeyScope.APP_SPECIFIC),
            LegacyKeyResolver(keyBytes, cache, bundledForProject, KeyScope.APP_SPECIFIC),
            cache,
            { initializer.initJob?.join() },
            bundledForProject,
        )
    }
}

internal fun readAppKey(context: Context): String =
    context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
        ?.getString("DARO_APP_KEY")
        ?: ""

// A UUID app key becomes its 16 raw bytes; any other key falls back to its UTF-8 bytes.
private fun String.toObfuscatedKeyBytes(): KeyMaterial =
    KeyMaterial(
        runCatching {
            UUID.fromString(this)
                .let { uuid ->
                    ByteBuffer.allocate(16)
                        .putLong(uuid.mostSignificantBits)
                        .putLong(uuid.leastSignificantBits)
                        .array()
                }
        }.getOrDefault(toByteArray(Charsets.UTF_8)),
    )
