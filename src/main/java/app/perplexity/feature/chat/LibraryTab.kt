/*
 * Lists the two library tabs: threads and spaces.
 */
package app.perplexity.feature.chat

enum class LibraryTab { THREADS, SPACES }
