/*
 * Orders album JSON objects by a supplied comparator first, and falls back to the lowercased title
 * only when that comparator reports a tie.
 */
package com.ralsaren.nativeplayer

import org.json.JSONObject
import java.util.Comparator
import java.util.Locale

class AlbumTitleComparator(val previous: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) {
            return prev
        }
        // optString yields an empty string for a missing title, so such albums come first, and
        // "Alpha" sorts before "beta" once lowercased.
        return compareValues(a.optString("title").lowercase(Locale.ROOT), b.optString("title").lowercase(Locale.ROOT))
    }
}
