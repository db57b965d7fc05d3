package com.ralsaren.nativeplayer

import kotlin.Pair
import java.util.Comparator
import java.util.Locale

class RadioGenreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Orders pairs by their second element, case-insensitively; a non-String second throws
        // ClassCastException.
        return compareValues(((a as Pair<*, *>).second as String).lowercase(Locale.ROOT), ((b as Pair<*, *>).second as String).lowercase(Locale.ROOT))
    }
}
