package com.ralsaren.nativeplayer

import org.json.JSONObject
import java.util.Comparator
import java.util.Locale

class AlbumTitleComparator<T>(val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ties from the previous comparator, e.g. equal track numbers, fall back to
        // case-insensitive title order.
        val prev = previous.compare(a, b)
        if (prev != 0) {
            return prev
        }
        // A missing title compares as an empty string, so it sorts first.
        return compareValues((a as JSONObject).optString("title").lowercase(Locale.ROOT), (b as JSONObject).optString("title").lowercase(Locale.ROOT))
    }
}
