/*
 * Names the five tabs a space screen can show, in fixed order.
 */
package app.perplexity.feature.chat

enum class SpaceTab { OVERVIEW, THREADS, FILES, SKILLS, CONNECTORS }
