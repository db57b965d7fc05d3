/*
 * Describes one favorite as plain fields and turns it into the three forms the offline code uses:
 * a Media3 MediaItem for playback, a DownloadRequest for the download manager, and a JSONObject
 * for storage. toJson and fromJson round-trip every field, and the same JSON is embedded in each
 * DownloadRequest's data. The MediaItem and the DownloadRequest both carry cacheKey, so playback
 * looks up the downloaded bytes under that key.
 */
package com.ralsaren.nativeplayer

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.File
import org.json.JSONObject

/** An item explicitly selected by the user for local download/playback. */
data class OfflineFavorite(
    val id: String,
    val path: String,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUri: String,
    val artworkPath: String,
    val mimeType: String?,
) {
    /**
     * Derived from id alone, so for id abc the key is offline:abc, and two favorites with the same
     * id share cached bytes even if their uri differs.
     */
    val cacheKey: String get() = "offline:$id"

    fun toMediaItem(): MediaItem {
        // A local file counts only when artworkPath is non-blank and the file exists with non-zero
        // length; an empty file falls back to artworkUri, and with neither no artwork is set.
        val artworkFile = artworkPath
            .takeIf { it.isNotBlank() }
            ?.let(::File)
            ?.takeIf { it.exists() && it.length() > 0L }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(album)
            .apply {
                if (artworkFile != null) {
                    setArtworkUri(Uri.fromFile(artworkFile))
                } else if (artworkUri.isNotBlank()) {
                    setArtworkUri(Uri.parse(artworkUri))
                }
            }
            .build()
        // The media id is path, while the download request below is keyed by id.
        return MediaItem.Builder()
            .setMediaId(path)
            .setUri(Uri.parse(uri))
            .setCustomCacheKey(cacheKey)
            .apply { mimeType?.takeIf { it.isNotBlank() }?.let { setMimeType(it) } }
            .setMediaMetadata(metadata)
            .build()
    }

    fun toDownloadRequest(): DownloadRequest = DownloadRequest.Builder(id, Uri.parse(uri))
        .setCustomCacheKey(cacheKey)
        .apply { mimeType?.takeIf { it.isNotBlank() }?.let { setMimeType(it) } }
        .setData(toJson().toString().toByteArray(Charsets.UTF_8))
        .build()

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("path", path)
        .put("uri", uri)
        .put("title", title)
        .put("artist", artist)
        .put("album", album)
        .put("artworkUri", artworkUri)
        .put("artworkPath", artworkPath)
        .put("mimeType", mimeType ?: JSONObject.NULL)

    companion object {
        // id, path and uri must be present or getString throws JSONException; the other text
        // fields default to empty, and a missing, null or blank mimeType becomes null.
        fun fromJson(value: JSONObject): OfflineFavorite = OfflineFavorite(
            id = value.getString("id"),
            path = value.getString("path"),
            uri = value.getString("uri"),
            title = value.optString("title"),
            artist = value.optString("artist"),
            album = value.optString("album"),
            artworkUri = value.optString("artworkUri"),
            artworkPath = value.optString("artworkPath"),
            mimeType = if (value.isNull("mimeType")) null else value.optString("mimeType").takeIf { it.isNotBlank() },
        )
    }
}
