/*
 * Compares media items by lowercased artist name, treating a missing artist as an empty string
 * that sorts before any named artist.
 */
package com.ralsaren.nativeplayer

import androidx.media3.common.MediaItem
import java.util.Comparator
import java.util.Locale

class SearchResultsArtistComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        return compareValues(a.mediaMetadata.artist?.toString()?.lowercase(Locale.ROOT) ?: "", b.mediaMetadata.artist?.toString()?.lowercase(Locale.ROOT) ?: "")
    }
}
