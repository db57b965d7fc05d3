/*
 * Compares media items with a supplied comparator, then breaks ties by lowercased title, where a
 * null title counts as empty.
 */
package com.ralsaren.nativeplayer

import androidx.media3.common.MediaItem
import java.util.Comparator
import java.util.Locale

class LibrarySearchTitleComparator(val previous: Comparator<MediaItem>) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        // For example, with an artist comparator as previous, two tracks by the same artist are
        // ordered by their titles.
        val prev = previous.compare(a, b)
        if (prev != 0) {
            return prev
        }
        return compareValues(a.mediaMetadata.title?.toString()?.lowercase(Locale.ROOT) ?: "", b.mediaMetadata.title?.toString()?.lowercase(Locale.ROOT) ?: "")
    }
}
