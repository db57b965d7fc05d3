/*
 * Keeps the favorites list as one JSON array string in private SharedPreferences. load and save
 * replace the whole list at once, so a change means reading, editing and writing back the full
 * list. completed checks the stored list against the download index in OfflineMedia. stableId,
 * artworkFile and mimeForPath derive an id, an artwork file location and a MIME type from a path
 * or id.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import androidx.media3.exoplayer.offline.Download
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray

/** Persistent, user-owned offline library-item intentions. */
object OfflineFavoritesStore {
    private const val PREFS = "offline_favorites_native"
    private const val KEY_ITEMS = "items"

    fun load(context: Context): List<OfflineFavorite> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, "[]") ?: "[]"
        // Any parse failure, even in one element, yields an empty list rather than the items read
        // before it.
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) add(OfflineFavorite.fromJson(array.getJSONObject(index)))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun save(context: Context, items: List<OfflineFavorite>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }

    /**
     * Keeps favorites whose download record is in STATE_COMPLETED; a missing record or an
     * exception from the download index counts as not completed.
     */
    fun completed(context: Context): List<OfflineFavorite> = load(context).filter { favorite ->
        try {
            val state = OfflineMedia.downloadState(context, favorite.id)
            state?.state == Download.STATE_COMPLETED
        } catch (_: Exception) {
            false
        }
    }

    fun stableId(path: String): String {
        // Lowercasing first gives paths that differ only in case the same id; the 32 digest bytes
        // become 64 lowercase hex characters.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(path.lowercase().toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun artworkFile(context: Context, id: String): File =
        File(context.applicationContext.filesDir, "offline_favorites_artwork/$id.img")

    /**
     * Derives the audio MIME type from the path's extension, ignoring any query
     * string. Transcoded files are always reported as MP4 audio.
     */
    fun mimeForPath(path: String, transcoded: Boolean): String? {
        if (transcoded) return "audio/mp4"
        // For /a/Song.FLAC?x=1 the query is dropped, the text after the last dot is FLAC,
        // lowercased to flac, giving audio/flac; a path with no dot gives an empty extension and
        // null.
        val extension = path.substringBefore('?').substringAfterLast('.', "").lowercase()
        return when (extension) {
            "aac" -> "audio/mp4a-latm"
            "flac" -> "audio/flac"
            "m4a", "mp4" -> "audio/mp4"
            "mp3" -> "audio/mpeg"
            "ogg", "opus" -> "audio/ogg"
            "wav", "wave" -> "audio/wav"
            else -> null
        }
    }
}
