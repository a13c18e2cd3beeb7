/*
 * Reads the bundled mapping once, on first access to mappings, and closes the stream after
 * reading. A missing resource or class loader gives an empty map, which stays cached like any
 * other result.
 */
package droom.daro.mediation.sdk.resolve

import kotlinx.serialization.json.Json

/**
 * The host app's class-path resource daro_mappings.json: app-key prefix to (ad unit id to "du"
 * strategy key). The SDK ships none; without it the map is empty.
 */
internal object BundledMappingStore {
    val mappings: Map<String, Map<String, String>> by lazy {
        BundledMappingStore::class.java.classLoader
            ?.getResourceAsStream("daro_mappings.json")
            ?.use { Json.decodeFromString(it.readBytes().toString(Charsets.UTF_8)) }
            ?: emptyMap()
    }
}
