package com.ralsaren.nativeplayer

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.HomeServerStub

/** Each test starts the app afresh, and closes it after. */
abstract class AppTest {
    protected val harness = AppHarness()
    protected val activity = harness.activity
    /**
     * This must be the app's own preference file, because the tests read keys that the app writes;
     * mode 0 is MODE_PRIVATE.
     */
    protected val prefs = harness.app.getSharedPreferences("ralsaren_native", 0)

    @After
    fun stopApp() = harness.stop()
}

/**
 * Starts the app as the host would: the stand-in server, PlaybackService with its binder handed to
 * bindService (the host's part), then MainActivity, whose controller connects to the service.
 */
class AppHarness {
    val app = RuntimeEnvironment.getApplication()
    val server = HomeServerStub().start()

    init {
        // The host's network is validated, as the download manager's requirements ask.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * create() runs onCreate before onBind is called below.
     */
    private val serviceController = Robolectric.buildService(PlaybackService::class.java).create()
    val service: PlaybackService = serviceController.get()
    private val activityController = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity = activityController.get()

    init {
        val component = ComponentName(app, PlaybackService::class.java)
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        // Robolectric does not create a service on bindService, so the activity's bind gets this
        // service instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        // setup() takes the activity through create, start and resume; only then does it bind and
        // build its controller.
        activityController.setup()
        // The controller connects asynchronously, so nothing may use it before this.
        waitUntil { activity.controller != null }
    }

    /** Types the address and taps "Test server", which keeps it and loads the library. */
    fun connect(address: String = server.url) {
        activity.serverField.setText(address)
        click(R.string.test_server)
        // The status leaves "testing" whether the server passes or fails, so callers check the
        // outcome themselves.
        waitUntil { activity.status.text != activity.getString(R.string.testing_server) }
    }

    fun click(textId: Int) = view(activity.getString(textId)).performClick()

    fun view(textId: Int): View = view(activity.getString(textId))

    /** The visible view of the screen that shows the text. */
    fun view(text: String): View = views(activity.window.decorView)
        .first { it is TextView && it.isShown && it.text.toString() == text }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Checks the dialog's boxes that show the labels, unchecks the others, and applies. */
    fun chooseInDialog(vararg labels: String) {
        dialogCheckBoxes().forEach { it.isChecked = it.text in labels }
        confirmDialog()
    }

    fun dialogCheckBoxes(): List<CheckBox> =
        views((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).filterIsInstance<CheckBox>()

    fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work that the click posted, so the dialog's choice applies before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Titles of the player's queue, in order. */
    fun queueTitles(): List<String> = activity.controller!!.let { player ->
        List(player.mediaItemCount) { player.getMediaItemAt(it).mediaMetadata.title.toString() }
    }

    /** Plays the loaded library in order and adds the tracks with these titles as favorites. */
    fun addFavorites(vararg titles: String) {
        click(R.string.play_library_order)
        val player = activity.controller!!
        // 7 is the whole library, as tracks_available with 7 shows after connecting.
        waitUntil { player.mediaItemCount == 7 }
        titles.forEach { title ->
            player.seekTo(queueTitles().indexOf(title), 0)
            waitUntil { player.currentMediaItem?.mediaMetadata?.title == title }
            // Waits until the current item has changed first, because adding a favorite acts on
            // whatever is playing.
            click(R.string.add_favorite)
        }
    }

    /** Runs the main looper, whose clock also drives the player, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // A 20-second wall-clock bound, so a condition that never holds fails the test instead of
        // hanging it.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The server answers on its own threads, so a short real sleep lets them progress
            // between steps of the looper clock.
            Thread.sleep(5)
        }
    }

    /** Closes the screen and the service as the host would, so the next test's session can start. */
    fun stop() {
        activityController.pause().stop().destroy()
        serviceController.destroy()
        server.stop()
    }
}
