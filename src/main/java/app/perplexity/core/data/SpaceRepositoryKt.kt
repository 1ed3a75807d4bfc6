@file:JvmName("SpaceRepositoryKt")

package app.perplexity.core.data

import app.perplexity.core.network.RemoteSpace

// Spaces with an access level below 2 are treated as private.
internal fun RemoteSpace.toSpaceInfo(): SpaceInfo =
    SpaceInfo(
        id = uuid,
        title = title,
        description = description,
        emoji = emoji,
        slug = slug,
        isPrivate = access < 2,
        updatedDatetime = updatedDatetime,
        threadCount = threadCount,
        pageCount = pageCount,
        instructions = instructions
    )
