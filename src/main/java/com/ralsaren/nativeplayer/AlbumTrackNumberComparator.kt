/*
 * Orders album tracks by their track_number field ascending, pushing tracks that have no number to
 * the end.
 */
package com.ralsaren.nativeplayer

import org.json.JSONObject
import java.util.Comparator

class AlbumTrackNumberComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // A null or absent number becomes Int.MAX_VALUE, so a track numbered 3 sorts before an
        // unnumbered one, and two unnumbered tracks tie.
        val aNum = if (a.isNull("track_number")) Int.MAX_VALUE else a.optInt("track_number", Int.MAX_VALUE)
        val bNum = if (b.isNull("track_number")) Int.MAX_VALUE else b.optInt("track_number", Int.MAX_VALUE)
        return compareValues(aNum, bNum)
    }
}
