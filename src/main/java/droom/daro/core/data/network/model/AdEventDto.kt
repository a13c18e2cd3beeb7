/*
 * Serializable record of one ad event; its payload is encoded and decoded by a custom serializer.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep
import droom.daro.mediation.sdk.serialization.EventPayloadSerializer
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class AdEventDto(
    val createdAt   : Long,
    val eventId     : String,
    val eventType   : String,

    @Serializable(with = EventPayloadSerializer::class)
    val payload     : EventPayloadDto,

    val sessionId   : String = ""
)
