/*
 * Tests how tracks reach the player. An .mp3 is read from android-stream. An .m4a is first
 * prepared through mobile-prepare, polled with mobile-transcode-status, then read from
 * mobile-cache. The last test checks how PreparedMedia.prepareBlocking reports and records a
 * server error.
 */
package com.ralsaren.nativeplayer

import android.net.Uri
import android.view.View
import androidx.media3.common.Player
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {
    @Test
    fun libraryTrackIsFetchedByTheServiceFromAndroidStream() {
        harness.connect()
        harness.click(R.string.play_library_order)
        harness.waitUntil { activity.controller!!.playbackState == Player.STATE_READY }
        // Requests are kept with their queries, so this matches on the path prefix.
        assertTrue(harness.server.requests.any { it.startsWith("/api/library/android-stream?path=Music") })
        // The first track in library order is afterglow, since titles are ordered without regard
        // to case.
        assertEquals("afterglow — Aurora Lane", activity.nowPlaying.text)
        // While playing, the play/pause button shows the pause label.
        assertEquals(activity.getString(R.string.pause), activity.playPause.text)
        // The next track, an .m4a, is prepared ahead.
        harness.waitUntil { harness.server.requests.any { it.startsWith("/api/library/mobile-prepare?path=") && "Deep" in it } }
    }

    @Test
    fun m4aTrackIsPreparedByTheServerAndReadFromMobileCache() {
        harness.connect()
        val player = activity.controller!!
        // Builds the item straight from the track's JSON, bypassing the play buttons.
        player.setMediaItem(activity.trackItem(activity.tracks.first { it.getString("title") == "Deep Blue" }))
        player.prepare()
        player.play()
        var progressShown = false
        harness.waitUntil {
            // The progress view may only show while preparing, so each poll records whether it was
            // ever visible. A single check after READY could miss it.
            progressShown = progressShown || activity.preparedProgress.visibility == View.VISIBLE
            player.playbackState == Player.STATE_READY
        }
        assertTrue(progressShown)
        // Drops the queries, so only endpoint paths are compared.
        val requests = harness.server.requests.map { it.substringBefore('?') }
        assertTrue(requests.containsAll(listOf("/api/library/mobile-prepare", "/api/library/mobile-transcode-status", "/api/library/mobile-cache")))
        // The .m4a never goes through android-stream.
        assertTrue(requests.none { it == "/api/library/android-stream" })
    }

    @Test
    fun preparingAnUnknownPathFailsWithTheStatusAndIsRecorded() {
        // The server has no track at this path, so it answers 404.
        val source = Uri.parse(harness.server.url + "/api/library/android-stream?path=missing.m4a")
        val error = assertThrows(IOException::class.java) {
            // The last argument is the label that opens the diagnostics entry checked below.
            PreparedMedia.prepareBlocking(harness.app, source, "missing.m4a", "native-live", "prepared current")
        }
        assertTrue(error.message!!.startsWith("preparation failed: HTTP 404"))
        // The recorded entry gives the label, FAILED, the exception class and its message.
        assertTrue(DiagnosticsStore.read(harness.app).contains("prepared current FAILED · IOException: preparation failed: HTTP 404"))
    }
}
