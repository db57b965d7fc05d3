/*
 * Tests favorites kept by OfflineFavoritesStore. One test checks the fields stored when a playing
 * track is added as a favorite, and that removing the favorite drops its download and pending
 * mark. The other checks how the favorites shuffle spaces tracks by artist.
 */
package com.ralsaren.nativeplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTest : AppTest() {
    @Test
    fun removingAFavoriteDropsItsDownloadAndPendingMark() {
        harness.connect()
        harness.addFavorites("afterglow")
        // addFavorites with one title must leave exactly one stored favorite; single() throws
        // otherwise.
        val favorite = OfflineFavoritesStore.load(harness.app).single()
        val path = "Music/Aurora Lane/Northern Lights/02 afterglow.mp3"
        // The id is expected to be derived from the relative path by stableId.
        assertEquals(OfflineFavoritesStore.stableId(path), favorite.id)
        assertEquals(path, favorite.path)
        // An .mp3 favorite keeps the android-stream URI. OfflineFavoritesTest expects an .m4a
        // favorite to use mobile-cache instead.
        assertTrue(favorite.uri.startsWith(harness.server.url + "/api/library/android-stream?path="))
        assertEquals("audio/mpeg", favorite.mimeType)
        // A favorite with no mime type comes back from the store with none.
        OfflineFavoritesStore.save(harness.app, listOf(favorite.copy(mimeType = null)))
        assertNull(OfflineFavoritesStore.load(harness.app).single().toMediaItem().localConfiguration!!.mimeType)
        // Writes the complete favorite back, so the rest of the test runs on the stored record as
        // the app made it.
        OfflineFavoritesStore.save(harness.app, listOf(favorite))
        assertEquals(activity.getString(R.string.favorites_count, 1), activity.favoritesStatus.text)

        harness.click(R.string.offline_sync_start)
        // Waits until a download exists for the favorite, so the removal below has a download to
        // drop.
        harness.waitUntil { OfflineMedia.downloadState(harness.app, favorite.id) != null }
        // Removal acts on the current queue item, which is afterglow, the last track addFavorites
        // moved to.
        harness.click(R.string.remove_favorite)
        harness.waitUntil { OfflineMedia.downloadState(harness.app, favorite.id) == null }
        assertFalse(FavoriteOfflineWorker.isPending(favorite.id))
        assertTrue(OfflineFavoritesStore.load(harness.app).isEmpty())
        assertEquals(activity.getString(R.string.no_favorites), activity.favoritesStatus.text)
    }

    @Test
    fun favoritesShuffleGivesEachArtistAnEqualShareSmoothly() {
        harness.connect()
        harness.addFavorites("First Light", "afterglow", "Amber Road")
        // Library shuffle is started first, so the later check that library_shuffle_active is
        // false shows the favorites shuffle turned it off.
        harness.click(R.string.shuffle_library)
        harness.click(R.string.shuffle_favorites)
        harness.waitUntil { activity.controller!!.mediaItemCount == 4 }
        // Aurora Lane has two favorites, weight 1 each; Bell Tower's one has weight 2.
        val queue = harness.queueTitles()
        // With weights 2 of 4 in total, Amber Road gets two of the four slots. The test expects
        // them at both ends, with Aurora Lane's two in between in either order.
        assertEquals("Amber Road", queue[0])
        assertEquals("Amber Road", queue[3])
        assertEquals(listOf("First Light", "afterglow").sorted(), queue.subList(1, 3).sorted())
        assertTrue(prefs.getBoolean("favorites_shuffle_active", false))
        assertFalse(prefs.getBoolean("library_shuffle_active", false))
        assertNull(activity.controller!!.playerError)
    }
}
