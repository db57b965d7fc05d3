/*
 * Sorts genre pairs alphabetically by their second element, ignoring case, so the first element
 * never affects the order.
 */
package com.ralsaren.nativeplayer

import java.util.Comparator
import java.util.Locale

class RadioGenreComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        // Orders pairs by their second element, case-insensitively.
        return compareValues(a.second.lowercase(Locale.ROOT), b.second.lowercase(Locale.ROOT))
    }
}
