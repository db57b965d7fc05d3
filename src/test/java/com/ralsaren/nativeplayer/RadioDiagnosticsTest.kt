/*
 * Tests radio and diagnostics. The radio test loads the station list, filters it by a chosen
 * genre, and taps a station to stream it. The diagnostics test checks the events the service
 * logged at start, then copies and clears them.
 */
package com.ralsaren.nativeplayer

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioDiagnosticsTest : AppTest() {
    @Test
    fun radioGenresAreSortedAndFilterTheStationsAndATappedStationStreams() {
        harness.connect()
        // Library shuffle is started first, so the end of the test can show that tapping a station
        // turns it off.
        harness.click(R.string.shuffle_library)
        harness.click(R.string.radio)
        harness.waitUntil { activity.radioStatus.text == activity.getString(R.string.radio_loaded, 4) }
        harness.click(R.string.choose_radio_genres)
        // Genres are ordered without regard to case. A plain ordering would put the lower-case
        // "ambient" after the capitalised names.
        assertEquals(listOf("ambient", "Jazz", "Talk"), harness.dialogCheckBoxes().map { it.text.toString() })
        harness.chooseInDialog("Jazz")
        assertEquals(activity.getString(R.string.radio_genres_one, "Jazz"), activity.radioGenreStatus.text)

        harness.view("Harbor Jazz — Late night standards").performClick()
        // view() throws when no shown view has this text, so this line asserts the other Jazz
        // station is listed.
        harness.view("Blue Note Hall")
        // Rows start with the station name and go on with more text, so the Talk station is
        // matched by prefix.
        assertFalse(harness.views(activity.window.decorView).any { it is TextView && it.text.startsWith("Talk Town") })
        // The stream is requested by the station's id.
        harness.waitUntil { harness.server.requests.contains("/api/radio/stream?id=harbor-jazz") }
        assertEquals(activity.getString(R.string.connecting_station, "Harbor Jazz"), activity.status.text)
        // The default of true makes a missing key fail the test.
        assertFalse(prefs.getBoolean("library_shuffle_active", true))
    }

    @Test
    fun diagnosticsShowTheServiceEventsCopyAndClear() {
        // No connect is needed: starting the harness has already logged service and controller
        // events.
        harness.click(R.string.diagnostics)
        val shown = activity.diagnosticsText.text.toString()
        assertTrue(shown, shown.contains("service onCreate") && shown.contains("controller connected"))

        harness.click(R.string.copy_diagnostics)
        val clipboard = harness.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds exactly the text shown.
        assertEquals(shown, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.diagnostics_copied), activity.status.text)

        harness.click(R.string.clear_diagnostics)
        // After clearing, both the snapshot section and the events section show their empty
        // messages.
        assertEquals("No service snapshot yet.\n\nRecent service events\nNo service events yet.", activity.diagnosticsText.text)
    }
}
