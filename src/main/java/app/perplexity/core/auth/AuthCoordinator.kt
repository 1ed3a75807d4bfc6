package app.perplexity.core.auth

/** True for tokens that are not JWT-shaped (fewer than two dots) but contain exactly four hyphens. */
internal fun String.requiresBusinessJwtExchange(): Boolean =
    count { it == '.' } < 2 && count { it == '-' } == 4
