package com.ralsaren.nativeplayer

import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import org.json.JSONObject

/**
 * Shows only the album rows whose title or artist holds the typed text, case-insensitively, and
 * says how many match; an empty field shows every row.
 */
fun applyAlbumFilter(
    albumSearch: EditText,
    rows: ArrayList<Pair<JSONObject, View>>,
    albumStatus: TextView,
    activity: MainActivity,
    albums: List<JSONObject>,
) {
    // Trimmed and lowered in the root locale, so matching is the same under every device language;
    // a field of spaces counts as empty.
    val query = albumSearch.text.toString().trim().lowercase(Locale.ROOT)
    var matching = 0
    for ((album, row) in rows) {
        val matches = query.isEmpty() ||
            album.optString("title").lowercase(Locale.ROOT).contains(query) ||
            album.optString("artist").lowercase(Locale.ROOT).contains(query)
        row.visibility = if (matches) View.VISIBLE else View.GONE
        if (matches) matching++
    }
    // The status counts the albums list, not the visible rows, so "no albums" shows whenever the
    // server returned none, whatever was typed.
    albumStatus.text = when {
        albums.isEmpty() -> activity.getString(R.string.no_albums)
        query.isEmpty() -> activity.getString(R.string.albums_available, albums.size)
        else -> activity.getString(R.string.albums_matching, matching, albums.size)
    }
}
