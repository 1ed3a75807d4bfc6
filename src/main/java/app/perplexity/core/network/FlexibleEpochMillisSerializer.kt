package app.perplexity.core.network

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Decodes epoch milliseconds from either a JSON integer (taken as-is) or an
 * ISO-8601 timestamp; local date-times without an offset are read as UTC.
 * Values that cannot be parsed decode to -1.
 */
internal object FlexibleEpochMillisSerializer : KSerializer<Long> {
    /**
     * The descriptor declares STRING even though serialize writes a long.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleEpochMillis", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeLong(value)
    }

    override fun deserialize(decoder: Decoder): Long {
        val element = (decoder as? JsonDecoder)?.decodeJsonElement()
        // JSON null is a JsonPrimitive too: it has no long value and parses as neither format, so
        // it decodes to -1. Non-primitive or non-JSON input falls back to decodeLong.
        val primitive = element as? JsonPrimitive
            ?: return decoder.decodeLong()

        // longOrNull reads the content whether or not it was quoted, so "123" and 123 both give
        // 123.
        primitive.longOrNull?.let { value ->
            return value
        }

        val text = primitive.content
        // Instant.parse needs an offset or Z. Text without one is retried as a local date-time in
        // UTC.
        return runCatching { Instant.parse(text).toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli() }
            .getOrDefault(-1L)
    }
}
