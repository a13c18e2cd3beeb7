package droom.daro.mediation.sdk.resolve

import droom.daro.mediation.sdk.cache.CacheEntry
import java.util.UUID

/**
 * Builds AdUnitLogIdentity from an ad unit key (UUID) or a strategy key (du...)
 * and an optional cache entry; a strategy key missing from the entry is looked up
 * in the bundled keys.
 */
internal fun buildIdentity(
    adUnitKey: String,
    entry: CacheEntry?,
    bundledSdkKeys: Map<String, String>,
): AdUnitLogIdentity {
    // A "du" key is the sdk key itself; the cached ad unit id is kept only when it is a UUID.
    if (adUnitKey.startsWith("du")) {
        return AdUnitLogIdentity(
            adUnitId = entry?.adUnitId?.takeIf { isUuid(it) },
            sdkKey = adUnitKey,
        )
    }

    // A key that is neither form yields an identity with both fields null.
    if (!isUuid(adUnitKey)) {
        return AdUnitLogIdentity(adUnitId = null, sdkKey = null)
    }

    // The cache entry's strategy key takes precedence over the bundled one; either must start with
    // "du".
    val strategyKey = entry?.strategyKey?.takeIf { it.startsWith("du") }
        ?: bundledSdkKeys[adUnitKey]?.takeIf { it.startsWith("du") }

    return AdUnitLogIdentity(
        adUnitId = adUnitKey,
        sdkKey = strategyKey,
    )
}

/**
 * The round-trip rejects short forms that UUID.fromString still parses, such as "1-2-3-4-5";
 * letter case is ignored.
 */
private fun isUuid(str: String): Boolean {
    return runCatching {
        UUID.fromString(str).toString().equals(str, ignoreCase = true)
    }.getOrDefault(false)
}
