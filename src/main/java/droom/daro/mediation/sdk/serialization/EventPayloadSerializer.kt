/*
 * Delegates encoding to the serializer that kotlinx.serialization finds for the value's runtime
 * class, so each payload subclass decides its own JSON fields; decoding always throws.
 */
package droom.daro.mediation.sdk.serialization

import droom.daro.core.data.network.model.EventPayloadDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

/**
 * Encodes a payload flat, with its own class's generated serializer and no type discriminator:
 * the event's eventType names the payload. Events are only sent, so decoding is refused.
 */
internal object EventPayloadSerializer : KSerializer<EventPayloadDto> {
    /**
     * The descriptor names the class but lists no elements; the written shape comes entirely from
     * the subclass serializer.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("EventPayloadDto")

    override fun serialize(encoder: Encoder, value: EventPayloadDto) {
        // serializer(javaClass) throws SerializationException for a class without a generated
        // serializer.
        encoder.encodeSerializableValue(serializer(value.javaClass), value)
    }

    override fun deserialize(decoder: Decoder): EventPayloadDto =
        throw SerializationException("EventPayloadDto is encode-only")
}
