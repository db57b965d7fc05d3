package com.ralsaren.nativeplayer

import androidx.media3.common.MediaItem
import java.util.Comparator
import java.util.Locale

class SearchResultsArtistComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Artists compare case-insensitively with Locale.ROOT; a null artist counts as empty and
        // sorts first.
        return compareValues((a as MediaItem).mediaMetadata.artist?.toString()?.lowercase(Locale.ROOT) ?: "", (b as MediaItem).mediaMetadata.artist?.toString()?.lowercase(Locale.ROOT) ?: "")
    }
}
