package com.ralsaren.nativeplayer

/**
 * Pairs a genre key with the text shown for it.
 */
data class GenreOption(val key: String, val display: String)
