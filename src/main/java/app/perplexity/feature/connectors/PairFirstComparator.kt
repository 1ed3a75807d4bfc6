/*
 * Orders pairs by their Int first element alone, ignoring the second value.
 */
package app.perplexity.feature.connectors

import kotlin.comparisons.compareValues

internal class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = compareValues(a.first, b.first)
}
