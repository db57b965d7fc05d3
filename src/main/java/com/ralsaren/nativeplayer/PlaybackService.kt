/*
 * Runs a Media3 session service around one ExoPlayer and records playback, screen, audio-route and
 * network diagnostics into DiagnosticsStore, both as events and as a full text snapshot. onCreate
 * builds the player and session, then registers receivers and system callbacks; their flags let
 * onDestroy unregister only what succeeded. On each track transition the player listener first
 * trims or extends a continuous shuffle queue driven by shared-preference flags, then queues
 * background preparation of the next item on a single-thread executor. When the default network is
 * lost during library shuffle, a second executor loads completed offline favorites, and the main
 * thread swaps the queue to them. Callbacks that arrive off the main thread are moved onto it with
 * runOnMain, and writeSnapshot reposts itself there.
 */
package com.ralsaren.nativeplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.util.concurrent.Executors

/**
 * Controllers obtain mediaSession through onGetSession; the player, observers and both executors
 * live exactly as long as this service instance.
 */
class PlaybackService : MediaSessionService() {

    /**
     * Assigned only inside onCreate's try block, so other members check ::player.isInitialized
     * because startup can fail before the player exists.
     */
    private lateinit var player: ExoPlayer
    /**
     * Null until the builder succeeds and again after onDestroy; onGetSession refuses controllers
     * while it is null.
     */
    private var mediaSession: MediaSession? = null

    private lateinit var audioManager: AudioManager

    /**
     * Serves runOnMain, writeSnapshot's repost and the audio device callback registration.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each flag is set only after its registration call returned without throwing; onDestroy
     * unregisters only flagged observers.
     */
    private var screenReceiverRegistered = false
    private var networkCallbackRegistered = false
    private var noisyReceiverRegistered = false
    private var audioDeviceCallbackRegistered = false

    /**
     * Starts as true, is replaced in onCreate by PowerManager.isInteractive, then follows
     * screenReceiver; it feeds only events and snapshots.
     */
    private var screenOn = true
    /**
     * Holds summarizeCapabilities text, "none" when there is no active network, or "lost" after
     * onLost.
     */
    private var networkSummary = "unknown"

    @Volatile
    private var nextPreparationKey: String? = null

    private var lastMediaIndex = -1
    /**
     * Queue captured while a shuffle flag is set; each new cycle is a reordering of it. Empty
     * means it is recaptured from the player on the next transition.
     */
    private var continuousShuffleTemplate: List<MediaItem> = emptyList()
    /**
     * Media id of the last track for which a cycle was already appended, so repeated transitions
     * onto that same last track do not append twice.
     */
    private var continuousShufflePreparedForMediaId: String? = null

    /**
     * Single-thread executors run their tasks one at a time, in submission order.
     */
    private val nextPreparationExecutor = Executors.newSingleThreadExecutor()
    private val offlineHandoffExecutor = Executors.newSingleThreadExecutor()

    /**
     * Everything after super.onCreate runs inside one try. On any throwable the service stays
     * alive with a failure snapshot, and player and mediaSession may remain unset.
     */
    override fun onCreate() {
        super.onCreate()
        DiagnosticsStore.event(this, "service onCreate · 0.8.30 (56)")
        try {
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val attributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

            // Items are read through OfflineMedia's data source factory. WAKE_MODE_NETWORK holds
            // wake and Wi-Fi locks while playing.
            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(OfflineMedia.playbackDataSourceFactory(this))
                )
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build().apply {
                    // The true argument makes the player request and handle audio focus itself.
                    setAudioAttributes(attributes, true)
                    // The player pauses itself on the noisy broadcast; noisyReceiver below only
                    // logs it.
                    setHandleAudioBecomingNoisy(true)
                    // Repeat-all lets the queue wrap to index 0. The continuous shuffle appends a
                    // fresh cycle before the wrap, and the offline handoff turns repeat off.
                    repeatMode = Player.REPEAT_MODE_ALL
                    addListener(playerListener)
                }

            // Assigning the session is what makes onGetSession start accepting controllers.
            mediaSession = MediaSession.Builder(this, player).build()

            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Seeds the screen state, because the screen receiver reports only later changes.
            screenOn = powerManager.isInteractive

            // Registration failures are caught inside, so they never reach the startup catch
            // below.
            registerDiagnosticsObservers()
            writeSnapshot()
        } catch (t: Throwable) {
            DiagnosticsStore.event(this, "SERVICE STARTUP ERROR ${t.javaClass.simpleName}: ${t.message}")
            DiagnosticsStore.snapshot(
                this,
                "Native service\n" +
                    "App version: 0.8.28 (54)\n" +
                    "Service alive: startup failed\n" +
                    "Error: ${t.javaClass.simpleName}: ${t.message}"
            )
        }
    }

    /**
     * Every controller receives the same session. A null return refuses the connection when
     * startup did not finish.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        val session = mediaSession
        if (session == null) {
            DiagnosticsStore.event(this, "controller rejected · service startup incomplete")
            return null
        }
        DiagnosticsStore.event(this, "controller connected · ${controllerInfo.packageName}")
        writeSnapshot()
        return session
    }

    /**
     * Four independent try blocks mean one failing observer does not stop the others. Each success
     * sets the flag that onDestroy checks.
     */
    private fun registerDiagnosticsObservers() {
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; system screen
            // broadcasts still arrive.
            ContextCompat.registerReceiver(
                this,
                screenReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            screenReceiverRegistered = true
        } catch (e: Exception) {
            DiagnosticsStore.event(this, "screen observer failed · ${e.javaClass.simpleName}: ${e.message}")
        }

        try {
            ContextCompat.registerReceiver(
                this,
                noisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            noisyReceiverRegistered = true
        } catch (e: Exception) {
            DiagnosticsStore.event(this, "noisy observer failed · ${e.javaClass.simpleName}: ${e.message}")
        }

        try {
            // Callbacks are delivered on mainHandler, so the runOnMain inside them runs inline.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
            audioDeviceCallbackRegistered = true
            DiagnosticsStore.event(this, "audio diagnostics registered · ${audioOutputSummary()}")
        } catch (e: Exception) {
            DiagnosticsStore.event(this, "audio route observer failed · ${e.javaClass.simpleName}: ${e.message}")
        }

        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The callback follows whichever network is the system default, and
            // refreshNetworkSummary records the current state immediately.
            cm.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            refreshNetworkSummary("registered")
        } catch (e: Exception) {
            DiagnosticsStore.event(this, "network observer failed · ${e.javaClass.simpleName}: ${e.message}")
        }
    }



    /**
     * Finds the item after the current one, wrapping to index 0 as repeat-all does, and, if it
     * needs a live prepared copy from the android-stream endpoint, runs
     * PreparedMedia.prepareBlocking on the background executor. Example: with 5 items and current
     * index 4, the next index is 0.
     */
    private fun maybePrepareNextTrack() {
        // With fewer than two items there is no distinct next track, and clearing the key lets a
        // later queue prepare again.
        if (!::player.isInitialized || player.mediaItemCount < 2) {
            nextPreparationKey = null
            return
        }

        val currentIndex = player.currentMediaItemIndex
        // INDEX_UNSET appears when the player has no current item.
        if (currentIndex == C.INDEX_UNSET) return

        val nextIndex = (currentIndex + 1).let { candidate ->
            if (candidate < player.mediaItemCount) candidate else 0
        }
        if (nextIndex == currentIndex) return

        val item = player.getMediaItemAt(nextIndex)
        val mediaId = item.mediaId.trim()

        // Items that PreparedMedia says need no prepared copy clear the key and stop here.
        if (!PreparedMedia.requiresLivePreparedCopy(mediaId)) {
            nextPreparationKey = null
            return
        }

        val uri = item.localConfiguration?.uri ?: return
        // Only items served from this server path are prepared; other items return without
        // touching the key.
        if (uri.path != "/api/library/android-stream") return

        val key = "${uri.scheme}://${uri.encodedAuthority}|$mediaId"
        // The same key as the last queued one means that item was already queued, so repeated
        // transitions do not queue it again.
        if (nextPreparationKey == key) return
        nextPreparationKey = key

        // Keeps the last segment for either separator, for example "Music/Artist/Track.flac"
        // becomes "Track.flac".
        val label = mediaId.substringAfterLast('\\').substringAfterLast('/')
        DiagnosticsStore.event(this, "next prepare queued · $label")
        // On failure the key is cleared only if no newer key replaced it, so the same item can be
        // retried on a later transition.
        nextPreparationExecutor.execute {
            try {
                PreparedMedia.prepareBlocking(this, uri, mediaId, "native-next", "next prepare")
            } catch (_: Exception) {
                if (nextPreparationKey == key) nextPreparationKey = null
            }
        }
    }

    /**
     * Every callback logs an event and refreshes the snapshot; only onMediaItemTransition also
     * changes the queue.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            DiagnosticsStore.event(this@PlaybackService, "state=${stateName(playbackState)}")
            writeSnapshot()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            DiagnosticsStore.event(this@PlaybackService, "isPlaying=$isPlaying · ${audioOutputSummary()}")
            writeSnapshot()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            DiagnosticsStore.event(this@PlaybackService, "playWhenReady=$playWhenReady reason=$reason · ${audioOutputSummary()}")
            writeSnapshot()
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
            DiagnosticsStore.event(this@PlaybackService, "suppression=${suppressionName(playbackSuppressionReason)}($playbackSuppressionReason)")
            writeSnapshot()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Falls back to the media id, then to a dash when there is no item.
            val title = mediaItem?.mediaMetadata?.title ?: mediaItem?.mediaId ?: "—"
            DiagnosticsStore.event(
                this@PlaybackService,
                "track transition reason=$reason · $title · ${audioOutputSummary()}"
            )
            // Order matters. The shuffle step may trim played items or append a cycle first, so
            // next-track preparation indexes the updated queue. After an append on the last item,
            // the next index points into the new cycle instead of wrapping to 0.
            maybePrepareNextContinuousShuffleCycle()
            maybePrepareNextTrack()
            lastMediaIndex = player.currentMediaItemIndex
            writeSnapshot()
        }

        // Adds the current item's uri and custom cache key, so a failure can be tied to its
        // source.
        override fun onPlayerError(error: PlaybackException) {
            val cause = error.cause
            val causeText = if (cause != null) " · cause=${cause.javaClass.simpleName}: ${cause.message}" else ""
            val current = player.currentMediaItem
            val uri = current?.localConfiguration?.uri?.toString().orEmpty()
            val cacheKey = current?.localConfiguration?.customCacheKey.orEmpty()
            DiagnosticsStore.event(
                this@PlaybackService,
                "PLAYER ERROR ${error.errorCodeName} · ${error.message.orEmpty()}$causeText · " +
                    "mediaId=${current?.mediaId.orEmpty()} · uri=$uri · cacheKey=$cacheKey"
            )
            writeSnapshot()
        }
    }

    /**
     * Updates screenOn so later snapshots report it.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    screenOn = true
                    DiagnosticsStore.event(this@PlaybackService, "SCREEN ON · ${audioOutputSummary()}")
                    writeSnapshot()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    screenOn = false
                    DiagnosticsStore.event(this@PlaybackService, "SCREEN OFF · ${audioOutputSummary()}")
                    writeSnapshot()
                }
            }
        }
    }

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                DiagnosticsStore.event(this@PlaybackService, "AUDIO_BECOMING_NOISY · ${audioOutputSummary()}")
                writeSnapshot()
            }
        }
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
            runOnMain {
                DiagnosticsStore.event(
                    this@PlaybackService,
                    "audio route added · ${addedDevices.joinToString { audioDeviceName(it) }} · ${audioOutputSummary()}"
                )
                writeSnapshot()
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            runOnMain {
                DiagnosticsStore.event(
                    this@PlaybackService,
                    "audio route removed · ${removedDevices.joinToString { audioDeviceName(it) }} · ${audioOutputSummary()}"
                )
                writeSnapshot()
            }
        }
    }

    /**
     * These callbacks arrive on a ConnectivityManager thread, so state changes and player work are
     * moved to main through runOnMain.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnMain {
                refreshNetworkSummary("available")
            }
        }

        override fun onLost(network: Network) {
            runOnMain {
                networkSummary = "lost"
                DiagnosticsStore.event(this@PlaybackService, "network lost")
                // During library shuffle this may replace the queue with offline favorites.
                handoffLocalLibraryShuffleToOfflineFavorites()
                writeSnapshot()
            }
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // The summary is computed on the callback thread from the capabilities passed in, and
            // only stored on main.
            val summary = summarizeCapabilities(capabilities)
            runOnMain {
                networkSummary = summary
                DiagnosticsStore.event(this@PlaybackService, "network $networkSummary")
                writeSnapshot()
            }
        }
    }




    /**
     * Keeps an endless shuffle. The queue is captured once as the template; on reaching the last
     * item, a reordered copy is appended. On the next transition into that appended part, played
     * items are removed, which brings the queue back to one cycle.
     */
    private fun maybePrepareNextContinuousShuffleCycle() {
        if (!::player.isInitialized) return

        val prefs = getSharedPreferences("ralsaren_native", MODE_PRIVATE)

        // One-shot flag: the template is dropped so the restored queue is recaptured below, and
        // the flag is cleared.
        if (prefs.getBoolean("library_shuffle_home_return_pending", false)) {
            continuousShuffleTemplate = emptyList()
            continuousShufflePreparedForMediaId = null
            prefs.edit().putBoolean("library_shuffle_home_return_pending", false).apply()
            DiagnosticsStore.event(
                this,
                "Home return · Library shuffle template reset to restored queue",
            )
        }

        val favoritesShuffleActive = prefs.getBoolean("favorites_shuffle_active", false)
        val librarySourceShuffleActive = prefs.getBoolean("library_shuffle_active", false)
        // With neither shuffle active, any template is dropped so a later shuffle starts fresh.
        if (!favoritesShuffleActive && !librarySourceShuffleActive) {
            continuousShuffleTemplate = emptyList()
            continuousShufflePreparedForMediaId = null
            return
        }

        if (continuousShuffleTemplate.isEmpty()) {
            continuousShuffleTemplate = (0 until player.mediaItemCount).map { index ->
                player.getMediaItemAt(index)
            }
        }
        // An empty player leaves the template empty, and nothing can be built from it.
        if (continuousShuffleTemplate.isEmpty()) return

        val currentIndex = player.currentMediaItemIndex
        // A queue longer than the template means a cycle was appended. Example: template 4, queue
        // 8, current index 4; removing items 0 to 3 leaves 4 items with the current one at index
        // 0. The return skips appending in the same call.
        if (currentIndex > 0 && player.mediaItemCount > continuousShuffleTemplate.size) {
            player.removeMediaItems(0, currentIndex)
            continuousShufflePreparedForMediaId = null
            DiagnosticsStore.event(
                this,
                "${if (favoritesShuffleActive) "Favorites" else "Library"} shuffle · advanced to reshuffled cycle",
            )
            return
        }

        // A single-item template cannot be reordered; repeat-all simply wraps.
        if (continuousShuffleTemplate.size == 1) return
        // Appends only while the last queued item plays.
        if (player.currentMediaItemIndex != player.mediaItemCount - 1) return

        val currentId = player.currentMediaItem?.mediaId.orEmpty()
        if (continuousShufflePreparedForMediaId == currentId) return

        // Build the next cycle so that no item directly follows one with the same media id where avoidable.
        val remaining = continuousShuffleTemplate.toMutableList()
        val next = ArrayList<MediaItem>(remaining.size)
        var previousId = currentId

        while (remaining.isNotEmpty()) {
            // Picks randomly among items whose id differs from the previous one, and falls back to
            // any item when none differ. Example: template [A,B,A] with current A gives B first,
            // then A, then A.
            val candidates = remaining.indices.filter { remaining[it].mediaId != previousId }
            val selectedIndex = if (candidates.isNotEmpty()) candidates.random() else remaining.indices.random()
            val selected = remaining.removeAt(selectedIndex)
            next.add(selected)
            previousId = selected.mediaId
        }

        // Keep the current track from repeating right at the start of the new cycle.
        if (next.size > 1 && next.first().mediaId == currentId) {
            val swapIndex = next.indexOfFirst { it.mediaId != currentId }
            if (swapIndex > 0) {
                val first = next[0]
                next[0] = next[swapIndex]
                next[swapIndex] = first
            }
        }

        // Appending after the last item means playback moves into the new cycle instead of
        // wrapping to index 0.
        player.addMediaItems(next)
        continuousShufflePreparedForMediaId = currentId
        DiagnosticsStore.event(
            this,
            "${if (favoritesShuffleActive) "Favorites" else "Library"} shuffle · next cycle prepared · count=${next.size}",
        )
    }

    /**
     * Requires library shuffle, a current item and playWhenReady. It captures the id, position and
     * locality, the last being a cache key starting "offline:". Favorites load on the handoff
     * executor, then the main thread re-checks the same conditions before changing the queue.
     */
    private fun handoffLocalLibraryShuffleToOfflineFavorites() {
        if (!::player.isInitialized) return

        val prefs = getSharedPreferences("ralsaren_native", MODE_PRIVATE)
        if (!prefs.getBoolean("library_shuffle_active", false)) return

        val current = player.currentMediaItem ?: return
        if (!player.playWhenReady) return

        val currentId = current.mediaId
        // Clamped at 0 so the later setMediaItems start position is never negative.
        val currentPositionMs = player.currentPosition.coerceAtLeast(0L)
        val currentIsLocal = current.localConfiguration?.customCacheKey
            ?.startsWith("offline:") == true

        offlineHandoffExecutor.execute {
            // A load failure counts as having no favorites, which leaves the queue unchanged.
            val offlineFavorites = try {
                OfflineFavoritesStore.completed(this@PlaybackService)
            } catch (_: Exception) {
                emptyList()
            }

            if (offlineFavorites.isEmpty()) return@execute

            // Matches the current track to a favorite by id or path, ignoring case.
            val matchingOffline = offlineFavorites.firstOrNull { favorite ->
                favorite.id.equals(currentId, ignoreCase = true) ||
                    favorite.path.equals(currentId, ignoreCase = true)
            }
            val offlineItems = offlineFavorites.map(OfflineFavorite::toMediaItem)
            // Drops the current track and its matched favorite so neither plays again right away.
            val randomUpcoming = offlineItems
                .filter { item ->
                    !item.mediaId.equals(currentId, ignoreCase = true) &&
                        !item.mediaId.equals(matchingOffline?.id, ignoreCase = true)
                }
                .shuffled()

            runOnMain {
                // The queue may have changed while the favorites were loading.
                if (!::player.isInitialized) return@runOnMain
                val live = player.currentMediaItem ?: return@runOnMain
                if (!live.mediaId.equals(currentId, ignoreCase = true)) return@runOnMain
                val libraryShuffleStillActive = getSharedPreferences("ralsaren_native", MODE_PRIVATE)
                    .getBoolean("library_shuffle_active", false)
                if (!libraryShuffleStillActive || !player.playWhenReady) return@runOnMain

                val liveIsLocal = live.localConfiguration?.customCacheKey
                    ?.startsWith("offline:") == true

                // The current item is already local, so it keeps playing without a restart.
                // Example: queue [X,Y,C,Z] with C current at index 2 becomes [C,Z], then [C], then
                // gets the shuffled upcoming items.
                if (currentIsLocal && liveIsLocal) {
                    val currentIndex = player.currentMediaItemIndex
                    if (currentIndex > 0) player.removeMediaItems(0, currentIndex)
                    if (player.mediaItemCount > 1) {
                        player.removeMediaItems(1, player.mediaItemCount)
                    }
                    if (randomUpcoming.isNotEmpty()) player.addMediaItems(randomUpcoming)
                    DiagnosticsStore.event(
                        this,
                        "Home→Offline service shuffle handoff · current already local · favorites=${offlineItems.size}",
                    )
                } else if (matchingOffline != null) {
                    val items = listOf(matchingOffline.toMediaItem()) + randomUpcoming
                    player.setMediaItems(items, 0, currentPositionMs)
                    player.shuffleModeEnabled = false
                    player.repeatMode = Player.REPEAT_MODE_OFF
                    player.prepare()
                    player.play()
                    DiagnosticsStore.event(
                        this,
                        "Home→Offline service shuffle handoff · current Favorite switched local · position=${currentPositionMs}ms · favorites=${offlineItems.size}",
                    )
                } else {
                    // With no local copy, all favorites are shuffled and the position resets to
                    // the first of them.
                    player.setMediaItems(offlineItems.shuffled(), true)
                    player.shuffleModeEnabled = false
                    player.repeatMode = Player.REPEAT_MODE_OFF
                    player.prepare()
                    player.play()
                    DiagnosticsStore.event(
                        this,
                        "Home→Offline service shuffle handoff · server track not local · favorites=${offlineItems.size}",
                    )
                }

                // Later cycles now reshuffle the favorites, since the library shuffle flag stays
                // set.
                continuousShuffleTemplate = offlineItems
                continuousShufflePreparedForMediaId = null
                writeSnapshot()
            }
        }
    }

    /**
     * Runs inline when already on main, so main-thread callers stay synchronous; otherwise the
     * block is posted.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun refreshNetworkSummary(reason: String) {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        val caps = active?.let { cm.getNetworkCapabilities(it) }
        // Reports "none" when there is no active network or no capabilities for it.
        networkSummary = caps?.let(::summarizeCapabilities) ?: "none"
        DiagnosticsStore.event(this, "network check($reason) · $networkSummary")
        writeSnapshot()
    }

    /**
     * Example: Wi-Fi behind a VPN with validated internet gives "wifi+vpn internet=true
     * validated=true"; no listed transport gives "other".
     */
    private fun summarizeCapabilities(capabilities: NetworkCapabilities): String {
        val transports = buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        }.joinToString("+").ifBlank { "other" }
        return "$transports internet=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)} validated=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"
    }

    /**
     * Reposts itself to main when called elsewhere, and does nothing until the player exists. It
     * then rebuilds the whole text each time.
     */
    private fun writeSnapshot() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { writeSnapshot() }
            return
        }
        if (!::player.isInitialized) return
        val item: MediaItem? = player.currentMediaItem
        // A blank title falls back to the media id, and a missing item to a dash.
        val title = item?.mediaMetadata?.title?.toString()?.ifBlank { item.mediaId } ?: "—"
        // TIME_UNSET means the duration is not known yet.
        val duration = if (player.duration == C.TIME_UNSET) "—" else "${player.duration} ms"
        val state = StringBuilder()
            .appendLine("Native service")
            .appendLine("App version: 0.8.28 (54)")
            .appendLine("Media3: 1.11.0")
            .appendLine("Service alive: Yes")
            .appendLine("Screen on: $screenOn")
            .appendLine("Wake mode: NETWORK")
            .appendLine("Network: $networkSummary")
            .appendLine("Audio output: ${audioOutputSummary()}")
            .appendLine("Player volume: ${String.format("%.2f", player.volume)}")
            .appendLine()
            .appendLine("Player")
            .appendLine("State: ${stateName(player.playbackState)}")
            .appendLine("Play when ready: ${player.playWhenReady}")
            .appendLine("Is playing: ${player.isPlaying}")
            .appendLine("Suppression: ${suppressionName(player.playbackSuppressionReason)}")
            .appendLine("Current index: ${player.currentMediaItemIndex + 1}/${player.mediaItemCount}")
            .appendLine("Shuffle: ${player.shuffleModeEnabled}")
            .appendLine("Repeat mode: ${player.repeatMode}")
            .appendLine("Track: $title")
            .appendLine("Position: ${player.currentPosition} ms")
            .appendLine("Buffered: ${player.bufferedPosition} ms")
            .appendLine("Duration: $duration")
            .append("Error: ${player.playerError?.errorCodeName ?: "none"}")
            .toString()
        DiagnosticsStore.snapshot(this, state)
    }

    /**
     * Returns "unavailable" before audioManager is set and turns exceptions into text, so logging
     * callers never throw. Example: "media=7/15 muted=false outputs=speaker".
     */
    private fun audioOutputSummary(): String {
        if (!::audioManager.isInitialized) return "unavailable"
        return try {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val muted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
            val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .joinToString(",") { audioDeviceName(it) }
                .ifBlank { "none" }
            "media=$volume/$max muted=$muted outputs=$outputs"
        } catch (e: Exception) {
            "unavailable(${e.javaClass.simpleName})"
        }
    }

    /**
     * Unmapped types become "type-<number>", and a non-blank product name is appended after a
     * colon.
     */
    private fun audioDeviceName(device: AudioDeviceInfo): String {
        val type = when (device.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth-a2dp"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth-sco"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble-headset"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "ble-speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired-headset"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired-headphones"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "usb-headset"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "usb-device"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_HDMI -> "hdmi"
            AudioDeviceInfo.TYPE_HDMI_ARC -> "hdmi-arc"
            AudioDeviceInfo.TYPE_HEARING_AID -> "hearing-aid"
            else -> "type-${device.type}"
        }
        val product = device.productName?.toString()?.trim().orEmpty()
        return if (product.isBlank()) type else "$type:$product"
    }

    /**
     * Unknown states fall back to their number.
     */
    private fun stateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> state.toString()
    }

    /**
     * Unknown reasons fall back to their number.
     */
    private fun suppressionName(reason: Int): String = when (reason) {
        Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "NONE"
        Player.PLAYBACK_SUPPRESSION_REASON_UNSUITABLE_AUDIO_OUTPUT -> "UNSUITABLE_AUDIO_OUTPUT"
        Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> "TRANSIENT_AUDIO_FOCUS_LOSS"
        else -> reason.toString()
    }

    /**
     * shutdownNow drops queued tasks and interrupts running ones. Each unregister sits behind its
     * flag and its own try, so one failure does not skip the rest. The session is released before
     * the player, and the listener is removed before the player is released.
     */
    override fun onDestroy() {
        try { nextPreparationExecutor.shutdownNow() } catch (_: Exception) {}
        try { offlineHandoffExecutor.shutdownNow() } catch (_: Exception) {}
        DiagnosticsStore.event(this, "service onDestroy")
        if (screenReceiverRegistered) {
            try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        }
        if (networkCallbackRegistered) {
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {}
        }
        if (noisyReceiverRegistered) {
            try { unregisterReceiver(noisyReceiver) } catch (_: Exception) {}
        }
        if (audioDeviceCallbackRegistered) {
            try { if (::audioManager.isInitialized) audioManager.unregisterAudioDeviceCallback(audioDeviceCallback) } catch (_: Exception) {}
        }
        mediaSession?.release()
        mediaSession = null
        if (::player.isInitialized) {
            player.removeListener(playerListener)
            player.release()
        }
        super.onDestroy()
    }
}
