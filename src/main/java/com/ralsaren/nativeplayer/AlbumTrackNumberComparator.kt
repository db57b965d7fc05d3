package com.ralsaren.nativeplayer

import org.json.JSONObject
import java.util.Comparator

/**
 * Casts both arguments to JSONObject; any other element type throws ClassCastException.
 */
class AlbumTrackNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aTrack = a as JSONObject
        // A null or non-numeric track_number becomes Int.MAX_VALUE, so unnumbered tracks sort
        // after all numbered ones.
        val aNum = if (aTrack.isNull("track_number")) Int.MAX_VALUE else aTrack.optInt("track_number", Int.MAX_VALUE)
        val bTrack = b as JSONObject
        val bNum = if (bTrack.isNull("track_number")) Int.MAX_VALUE else bTrack.optInt("track_number", Int.MAX_VALUE)
        return compareValues(aNum, bNum)
    }
}
