/*
 * Reruns the album filter on every text change: onTextChanged hands the search box, the
 * album-to-row pairs, the status view, the activity and the album list to applyAlbumFilter.
 */
package com.ralsaren.nativeplayer

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

class AlbumSearchWatcher(
    val albumSearch: EditText,
    val rows: ArrayList<Pair<JSONObject, View>>,
    val albumStatus: TextView,
    val activity: MainActivity,
    val albums: List<JSONObject>
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The arguments s, start, before and count go unused, so the filter is passed the EditText
        // itself.
        applyAlbumFilter(albumSearch, rows, albumStatus, activity, albums)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

}
