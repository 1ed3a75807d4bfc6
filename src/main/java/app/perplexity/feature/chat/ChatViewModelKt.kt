package app.perplexity.feature.chat

import app.perplexity.core.data.ComputerThreadEntry

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Fallback order is answer, markdown, the final plan's last described goal, then the joined
 * structured blocks. Returns empty if all are blank.
 */
internal fun ComputerThreadEntry.chatAnswer(): String =
    answer.ifBlank { answerMarkdown }.ifBlank {
        plan?.takeIf { it.final }?.goals?.lastOrNull { !it.description.isNullOrBlank() }?.description.orEmpty()
    }.ifBlank {
        structuredAnswerBlocks.joinToString("\n") { block ->
            block.answer.ifBlank { block.chunks.joinToString(separator = "") }
        }.trim()
    }

internal fun decodeEmoji(encoded: String): String =
    runCatching {
        // Parses dash-separated decimal code points. Bad input falls back to the folder emoji.
        encoded.split('-').filter { it.isNotBlank() }.joinToString(separator = "") { codePoint ->
            String(Character.toChars(codePoint.toInt()))
        }.ifBlank { "📁" }
    }.getOrDefault("📁")

internal fun relativeAge(timestamp: String): String =
    runCatching {
        // Future timestamps count as today. For example, 10 days gives 1 week and 40 days gives 1
        // month.
        val days = ChronoUnit.DAYS.between(Instant.parse(timestamp), Instant.now()).coerceAtLeast(0)
        when {
            days == 0L -> "今天"
            days < 7 -> "${days}天"
            days < 35 -> "${days / 7}周"
            days < 365 -> "${days / 30}月"
            else -> "${days / 365}年"
        }
    }.getOrDefault("最近")
