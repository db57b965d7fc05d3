package com.ralsaren.nativeplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.media3.common.Player
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartScreen`), not a test: starts the app under
 * Robolectric with the stand-in server, connects to it, plays the library and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        val harness = AppHarness()
        try {
            harness.connect()
            harness.click(R.string.play_library_order)
            harness.waitUntil { harness.activity.controller!!.playbackState == Player.STATE_READY }
            val screen = harness.activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The path is relative to the working directory; PNG is lossless, so the quality
            // argument of 100 is ignored.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/screen.png; server was ${harness.server.url}")
        } finally {
            // Stopped in a finally block, so the session and the server end even if a step fails.
            harness.stop()
        }
    }
}
