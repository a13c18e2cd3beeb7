/*
 * Decodes the init answer with defaults throughout: a missing entries list or weight becomes an
 * empty list or 0, and an entry needs only its key, its other three fields falling back to null.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * The init API's answer: the app's key entries and the cache weight.
 */
@Keep
@Serializable
data class InitResponseDto(
    val entries: List<Entry> = emptyList(),
    val weight: Float = 0f,
) {
    @Keep
    @Serializable
    data class Entry(
        val key: String,
        val adUnitId: String? = null,
        val strategyKey: String? = null,
        val encryptedKey: String? = null,
    )
}
