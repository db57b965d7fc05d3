/*
 * Tests what the app accepts as its server. An http address is refused and nothing is stored,
 * while an https one is kept and its library loaded. The certificate seen on the first connection
 * is pinned, and a server with another certificate is refused until the pin is reset.
 */
package com.ralsaren.nativeplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.HomeServerStub

@RunWith(RobolectricTestRunner::class)
class ServerTrustTest : AppTest() {
    @Test
    fun addressThatIsNotHttpsIsRefusedAndAnHttpsOneIsKept() {
        // The address is refused for its scheme alone, before any connection.
        activity.serverField.setText("http://127.0.0.1:1")
        harness.click(R.string.test_server)
        assertEquals(activity.getString(R.string.https_required), activity.status.text)
        assertNull(prefs.getString("server", null))

        harness.connect()
        assertEquals(harness.server.url, prefs.getString("server", null))
        // Connecting also loads the library's seven tracks.
        assertEquals(activity.getString(R.string.tracks_available, 7), activity.libraryStatus.text)
    }

    @Test
    fun homeCertificateIsPinnedOnFirstUseAnotherIsRefusedUntilReset() {
        harness.connect()
        assertEquals(activity.getString(R.string.server_ok), activity.status.text)
        // The first successful connection stores the certificate's SHA-256 pin.
        val pin = prefs.getString("home_certificate_sha256", null)
        assertNotNull(pin)

        // Every start generates a new key pair with keytool, so this server's certificate differs
        // from the pinned one.
        val other = HomeServerStub().start()
        try {
            harness.connect(other.url)
            // server_failed with an empty detail, trimmed, gives the message's fixed start. The
            // detail after it varies.
            assertTrue(activity.status.text.startsWith(activity.getString(R.string.server_failed, "").trim()))
            // A refused connection leaves the pin as it was.
            assertEquals(pin, prefs.getString("home_certificate_sha256", null))

            harness.click(R.string.reset_home_trust)
            // Reset asks for confirmation first; this presses its positive button.
            harness.confirmDialog()
            assertEquals(activity.getString(R.string.home_trust_reset), activity.status.text)
            assertNull(prefs.getString("home_certificate_sha256", null))

            harness.connect(other.url)
            assertEquals(activity.getString(R.string.server_ok), activity.status.text)
            // With no pin left, the other server's certificate is pinned in its place.
            assertNotEquals(pin, prefs.getString("home_certificate_sha256", null))
        } finally {
            other.stop()
        }
    }
}
