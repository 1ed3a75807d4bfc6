/*
 * Builds a DiscoverStory from a loosely shaped JSON record, or returns null unless a non-blank id
 * and title are found. Each field tries several candidate keys in order through string, which
 * takes the first non-blank primitive. Fallbacks fill blanks: a link built from the slug or id, a
 * summary from a recursive search for answer and text, and an image from featured_images.
 * Timestamps become epoch milliseconds, or 0 when none parse.
 */
package app.perplexity.core.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun JsonElement.toDiscoverStory(): DiscoverStory? {
    val root = this as? JsonObject ?: return null
    // Story fields may sit under page or thread; otherwise the root object itself is read.
    val story = (root["page"] as? JsonObject)
        ?: (root["thread"] as? JsonObject)
        ?: root
    val id = story.string("context_uuid", "uuid", "slug")
    val title = story.string("title", "query_str")
    if (id.isBlank() || title.isBlank()) return null
    // With no explicit URL, a page link is built from the slug, else a search link from the id, so
    // the destination is never blank.
    val destination = story.string("url", "destination_url").ifBlank {
        val slug = story.string("slug")
        if (slug.isNotBlank()) "https://www.perplexity.ai/page/$slug"
        else "https://www.perplexity.ai/search/$id"
    }
    return DiscoverStory(
        id = id,
        title = title,
        summary = story.string("summary", "description", "answer_preview")
            .ifBlank { story.deepString("answer", "text") },
        imageUrl = story.string("preview_image_url", "image_url")
            .ifBlank { story.firstImageUrl() },
        destinationUrl = destination,
        source = story.string("domain_name", "author_username", "source"),
        updatedAtEpochMillis = story.epochMillis(
            "updated_datetime",
            "last_query_datetime",
            "published_timestamp",
            "created_at",
        ),
    )
}

/**
 * A bare string in featured_images is taken even if blank, while an object must yield a non-blank
 * URL; without the array, domain_image is used.
 */
private fun JsonObject.firstImageUrl(): String {
    val images = this["featured_images"] as? JsonArray
        ?: return string("domain_image")
    return images.firstNotNullOfOrNull { item ->
        when (item) {
            is JsonPrimitive -> item.contentOrNull
            is JsonObject -> item.string("image", "thumbnail", "image_url", "thumbnail_url", "url")
                .takeIf { it.isNotBlank() }
            else -> null
        }
    }.orEmpty()
}

/**
 * Keys are tried in order, and 0 is returned when none parse; for example 1700000000 becomes
 * 1700000000000, while 1700000000000 is kept as is.
 */
private fun JsonObject.epochMillis(vararg keys: String): Long {
    for (key in keys) {
        val raw = (this[key] as? JsonPrimitive)?.contentOrNull ?: continue
        // Numbers below 1e11 are taken as seconds, larger ones as milliseconds.
        raw.toDoubleOrNull()?.let { return if (it < 100_000_000_000) (it * 1_000).toLong() else it.toLong() }
        // Instant.parse needs an offset such as Z; a value without one is read as a local
        // date-time and taken as UTC.
        val parsed = runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        if (parsed != null) return parsed
    }
    return 0L
}

/**
 * Depth-first: the object's own keys win, then nested objects, then objects inside arrays, in
 * iteration order, returning the first non-blank hit or an empty string.
 */
private fun JsonObject.deepString(vararg keys: String): String {
    return string(*keys).ifBlank {
        values.firstNotNullOfOrNull { value ->
            when (value) {
                is JsonObject -> value.deepString(*keys)
                is JsonArray -> value.firstNotNullOfOrNull {
                    (it as? JsonObject)?.deepString(*keys)?.takeIf(String::isNotBlank)
                }
                else -> null
            }?.takeIf(String::isNotBlank)
        }.orEmpty()
    }
}

/**
 * Missing, null, nested or blank values fall through to the next key; numbers and booleans yield
 * their text.
 */
internal fun JsonObject.string(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
    (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)
}.orEmpty()
