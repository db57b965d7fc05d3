/*
 * Tests offline favorites. syncFavorites adds an .mp3 and an .m4a favorite, starts the sync, and
 * runs FavoriteDownloadService until both downloads complete. While it waits, it records every
 * foreground notification shown. The tests then check what was stored, playback with the server
 * stopped, and the switch to favorites when the network is lost.
 */
package com.ralsaren.nativeplayer

import android.app.Notification
import android.content.Context
import android.net.ConnectivityManager
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.Download
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineFavoritesTest : AppTest() {
    /**
     * Foreground notifications in the order they were first seen. syncFavorites fills this, and
     * the first test reads it.
     */
    private val notifications = ArrayList<Notification>()

    /**
     * Returns null when the notification has no EXTRA_TEXT.
     */
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

    /**
     * Adds an .mp3 and an .m4a favorite and syncs them offline; the host creates the download
     * service that the app started, and the notifications it shows are kept.
     */
    private fun syncFavorites(): List<OfflineFavorite> {
        harness.connect()
        harness.addFavorites("First Light", "Deep Blue")
        harness.click(R.string.offline_sync_start)
        // Under Robolectric a started service is only recorded, not created. The wait peeks
        // without consuming the intent, and the next line takes it.
        harness.waitUntil { shadowOf(harness.app).peekNextStartedService() != null }
        val started = shadowOf(harness.app).nextStartedService
        // The service is built from the app's own intent and given start id 1.
        val service = Robolectric.buildService(FavoriteDownloadService::class.java, started).create().startCommand(0, 1)
        try {
            harness.waitUntil {
                // Each poll samples the latest foreground notification and keeps it only if it is
                // a different object from the last one kept. This way, repeated polls of the same
                // notification add one entry.
                shadowOf(service.get()).lastForegroundNotification?.let { if (notifications.lastOrNull() !== it) notifications.add(it) }
                // Waits for both downloads to complete and for at least one notification to be
                // seen.
                OfflineFavoritesStore.completed(harness.app).size == 2 && notifications.isNotEmpty()
            }
        } finally {
            // The service is destroyed even when the wait times out.
            service.destroy()
        }
        return OfflineFavoritesStore.load(harness.app)
    }

    @Test
    fun syncDownloadsBothFavoritesAndTheNotificationCountsActiveOnes() {
        val favorites = syncFavorites()
        // downloadState must exist for each favorite (the !! fails otherwise) and be in the
        // completed state.
        favorites.forEach { assertEquals(Download.STATE_COMPLETED, OfflineMedia.downloadState(harness.app, it.id)!!.state) }
        // Artwork is stored with the first favorite, and the file is not empty.
        assertTrue(OfflineFavoritesStore.artworkFile(harness.app, favorites[0].id).length() > 0)
        val m4a = favorites.single { it.title == "Deep Blue" }
        // The .m4a favorite points at the server's prepared copy, unlike an .mp3, which keeps its
        // android-stream URI.
        assertTrue(m4a.uri.startsWith(harness.server.url + "/api/library/mobile-cache?path="))
        assertEquals("audio/mp4", m4a.mimeType)
        // Only queued and downloading ones count: the .mp3 is done while the .m4a is prepared.
        val active = (1..2).map { activity.getString(R.string.download_notification_text, it) }
        notifications.forEach {
            // The text is the failure message, so a wrong count is visible. Each notification must
            // show a count of one or two.
            assertTrue(it.text(), it.text() in active)
            // Every notification kept during the sync is marked ongoing.
            assertTrue(it.flags and Notification.FLAG_ONGOING_EVENT != 0)
        }
        assertEquals(activity.getString(R.string.offline_summary, "2 songs", 0), activity.offlineSummary.text)
    }

    @Test
    fun completedFavoritesPlayFromTheCacheWithTheServerGone() {
        syncFavorites()
        // With the server stopped, any network fetch would fail, so reaching READY shows the items
        // play from the cache.
        harness.server.stop()
        harness.click(R.string.play_favorites_order)
        val player = activity.controller!!
        harness.waitUntil { player.mediaItemCount == 2 && player.playbackState == Player.STATE_READY }
        // Moving to the second favorite checks that it too plays from the cache.
        player.seekToNext()
        harness.waitUntil { player.currentMediaItemIndex == 1 && player.playbackState == Player.STATE_READY }
        assertNull(player.playerError)
    }

    @Test
    fun lostNetworkHandsLibraryShuffleOverToCompletedFavorites() {
        syncFavorites()
        harness.click(R.string.shuffle_library)
        val player = activity.controller!!
        // Library shuffle must be playing before the network is lost.
        harness.waitUntil { player.mediaItemCount == 7 && player.isPlaying }
        val connectivity = harness.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every registered network callback is told the active network was lost.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        harness.waitUntil { player.mediaItemCount == 2 }
        // Only the two completed favorites remain, compared sorted, so their order is free.
        assertEquals(listOf("Deep Blue", "First Light"), harness.queueTitles().sorted())
        assertFalse(player.shuffleModeEnabled)
    }
}
