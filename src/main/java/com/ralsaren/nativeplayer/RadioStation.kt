/*
 * Holds one radio station's catalog fields and turns them into a Media3 MediaItem that shows the
 * station name and genre label.
 */
package com.ralsaren.nativeplayer

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class RadioStation(
    val id: String,
    val name: String,
    val genre: String,
    val genreDisplay: String,
    val description: String,
    val streamUrl: String,
    val providerName: String,
    val websiteUrl: String,
    val supportUrl: String,
    val supportLabel: String,
) {
    fun toMediaItem(): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(name)
            .setArtist(genreDisplay)
            .setAlbumTitle("Radio")
            .build()
        // The media id prefixes the station id with "radio:", so id "jazz1" becomes "radio:jazz1",
        // and the stream URL string becomes the playback URI.
        return MediaItem.Builder()
            .setMediaId("radio:$id")
            .setUri(Uri.parse(streamUrl))
            .setMediaMetadata(metadata)
            .build()
    }
}
