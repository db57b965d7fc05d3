package com.ralsaren.nativeplayer

import androidx.media3.common.MediaItem

// A favorite with its weight and running counter, used when ordering weighted favorites.
data class WeightedFavoritesEntry(
    val item: MediaItem,
    val weight: Int,
    var current: Int = 0
)
