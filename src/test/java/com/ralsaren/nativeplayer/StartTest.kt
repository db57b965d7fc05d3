/*
 * Checks the screen right after start: the controller is connected, nothing is playing, and the
 * main controls are shown.
 */
package com.ralsaren.nativeplayer

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun screenOpensWithItsControlsAndTheTlsSetupInstalled() {
        // This status shows that the harness's wait for the controller has completed.
        assertEquals(activity.getString(R.string.controller_connected), activity.controllerStatus.text)
        assertEquals(activity.getString(R.string.nothing_playing), activity.nowPlaying.text)
        listOf(R.string.test_server, R.string.reset_home_trust, R.string.play, R.string.next, R.string.previous)
            .forEach { harness.view(it) }
        // Only RalsaRenApp's TLS setup lets a plain connection trust the stand-in's self-signed certificate.
        val connection = URL(harness.server.url + "/api/library/tracks").openConnection() as HttpURLConnection
        // A 200 status means the TLS handshake with the server's certificate succeeded.
        assertEquals(200, connection.responseCode)
    }
}
