/*
 * Tests library selection. It covers playing chosen genres in order, library shuffle extending
 * itself one reshuffled cycle at a time, and server search. Each test connects first, so the
 * library of seven tracks is loaded.
 */
package com.ralsaren.nativeplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibrarySearchTest : AppTest() {
    @Test
    fun chosenGenresPlayInArtistThenTitleOrder() {
        harness.connect()
        harness.click(R.string.choose_genres)
        // Only the boxes labelled Ambient and Folk end up checked. Every other genre is unchecked
        // before the dialog is applied.
        harness.chooseInDialog("Ambient", "Folk")
        assertEquals(activity.getString(R.string.genres_selected, 2), activity.genreStatus.text)
        harness.click(R.string.play_library_order)
        harness.waitUntil { activity.controller!!.mediaItemCount > 0 }
        // Six of the seven tracks: Aurora Lane's four before Bell Tower's two. Titles compare
        // without case, since "afterglow" would sort after "Deep Blue" if case counted.
        assertEquals(listOf("afterglow", "Deep Blue", "First Light", "Hidden Track", "Amber Road", "Harvest"), harness.queueTitles())
    }

    @Test
    fun libraryShuffleAppendsAReshuffledCycleAtTheLastItem() {
        harness.connect()
        harness.click(R.string.shuffle_library)
        val player = activity.controller!!
        // Seven is the whole library, as no genre is chosen yet.
        harness.waitUntil { player.mediaItemCount == 7 }
        assertTrue(prefs.getBoolean("library_shuffle_active", false))
        val last = player.getMediaItemAt(6).mediaId
        // Reaching the last item, index 6, makes the service append another cycle: 7 + 7 = 14.
        player.seekTo(6, 0)
        harness.waitUntil { player.mediaItemCount == 14 }
        // The new cycle must not start with the track that ended the old one, so no track plays
        // twice in a row across the seam.
        assertNotEquals(last, player.getMediaItemAt(7).mediaId)
        // Both cycles hold the same seven tracks, in different orders.
        assertEquals(harness.queueTitles().take(7).sorted(), harness.queueTitles().drop(7).sorted())

        // A new shuffle queue makes the service draw its next cycles from that queue.
        harness.click(R.string.choose_genres)
        harness.chooseInDialog("Folk")
        harness.click(R.string.shuffle_library)
        // With only Folk chosen, the new shuffle queue has two tracks. The next cycle must come
        // from these two, not the earlier seven.
        harness.waitUntil { player.mediaItemCount == 2 }
        player.seekTo(1, 0)
        harness.waitUntil { player.mediaItemCount == 4 }
        assertEquals(listOf("Amber Road", "Harvest"), harness.queueTitles().drop(2).sorted())

        harness.click(R.string.play_library_order)
        // A count of 2 alone is not enough; the titles must also appear in plain title order, not
        // a shuffled one.
        harness.waitUntil { player.mediaItemCount == 2 && harness.queueTitles() == listOf("Amber Road", "Harvest") }
        assertFalse(prefs.getBoolean("library_shuffle_active", false))
    }

    @Test
    fun searchResultsComeBackSortedAndAMissShowsNoResults() {
        harness.connect()
        activity.searchField.setText("AURORA")
        harness.click(R.string.search_label)
        // An empty search status means hits were found. A miss sets no_search_results instead, as
        // the end of this test checks.
        harness.waitUntil { activity.searchStatus.text.isEmpty() }
        harness.click(R.string.play_search_results)
        harness.waitUntil { activity.controller!!.mediaItemCount > 0 }
        // The upper-case query finds the four Aurora Lane tracks, returned sorted by title without
        // regard to case.
        assertEquals(listOf("afterglow", "Deep Blue", "First Light", "Hidden Track"), harness.queueTitles())

        activity.searchField.setText("nothing like this")
        harness.click(R.string.search_label)
        harness.waitUntil { activity.searchStatus.text == activity.getString(R.string.no_search_results) }
    }
}
