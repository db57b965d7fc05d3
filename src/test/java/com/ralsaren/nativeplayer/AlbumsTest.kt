/*
 * Tests the album browser. Each test first calls loadAlbums, which connects to the server and
 * waits until the list reports its three albums. The search field hides rows that don't match, and
 * the status line tracks how many are shown. Tapping a row loads that album's tracks, and "play in
 * order" queues them.
 */
package com.ralsaren.nativeplayer

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlbumsTest : AppTest() {
    private fun loadAlbums() {
        harness.connect()
        harness.click(R.string.browse_albums_title)
        // Albums load asynchronously, so searching or tapping before this status appears would
        // find no rows.
        harness.waitUntil { activity.albumStatus.text == activity.getString(R.string.albums_available, 3) }
    }

    /**
     * albumRows pairs each album's JSON with its row view. Only VISIBLE rows count, so rows that
     * are GONE or INVISIBLE are left out.
     */
    private fun shownAlbums() = activity.albumRows.filter { it.second.visibility == View.VISIBLE }.map { it.first.getString("title") }

    @Test
    fun typingFiltersTheAlbumRowsOnTitleAndArtist() {
        loadAlbums()
        // The upper-case query still matches "Northern Lights", so matching ignores case.
        activity.albumSearch.setText("LIGHTS")
        assertEquals(listOf("Northern Lights"), shownAlbums())
        assertEquals(activity.getString(R.string.albums_matching, 1, 3), activity.albumStatus.text)
        // "bell" is not in the title "Harvest Moon", so this row can only match on a field other
        // than the title.
        activity.albumSearch.setText("bell")
        assertEquals(listOf("Harvest Moon"), shownAlbums())
        activity.albumSearch.setText("")
        assertEquals(3, shownAlbums().size)
        // An empty query shows every row again, and the status goes back from the matching count
        // to the plain total.
        assertEquals(activity.getString(R.string.albums_available, 3), activity.albumStatus.text)
    }

    @Test
    fun albumPlaysByTrackNumberWithUnnumberedLastAndTiesByTitle() {
        loadAlbums()
        // harness.view picks the first shown TextView whose whole text is exactly this
        // title–artist line.
        harness.view("Northern Lights — Aurora Lane").performClick()
        harness.waitUntil { activity.albumTrackStatus.text == activity.getString(R.string.album_track_count, "Northern Lights", 4) }
        harness.click(R.string.play_album_order)
        // The queue reaches the controller through the session asynchronously, so the test waits
        // for all four items before reading titles.
        harness.waitUntil { activity.controller!!.mediaItemCount == 4 }
        assertEquals(listOf("First Light", "afterglow", "Deep Blue", "Hidden Track"), harness.queueTitles())
    }
}
