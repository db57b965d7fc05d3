/*
 * The main screen builds its whole layout in code during onCreate and wires each button to a
 * handler. Handlers that need the server read the saved address from preferences, run the request
 * on one background thread through background, and write the result into the views on the main
 * thread. onStart connects a MediaController to PlaybackService and onStop releases it, so
 * controller is null outside the started state and every playback action checks for that. Tracks
 * become MediaItems through trackItem and reach the player through startQueue, which also records
 * shuffle flags in the shared preferences. Once syncOffline has run, showFavorites redraws
 * favorites on every download change.
 */
package com.ralsaren.nativeplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The main screen, built in code: server address and home trust, the controller of PlaybackService,
 * the library, search, albums, favorites with their offline copies, radio and diagnostics.
 */
class MainActivity : Activity() {
    /**
     * Lazy, because the activity has no context until Android attaches one after construction; the
     * first read happens in onCreate. RalsaRenTls keeps its pinned fingerprint in this same
     * preferences file.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    // One background thread, so server requests are answered in the order they were made.
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Kept so onStop can release the connection whether or not it has finished connecting.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Set only by the listener that onStart adds to the future, and cleared in onStop, so it is
     * null before connecting, after a failed connection and while the screen is stopped.
     */
    var controller: MediaController? = null
        private set

    lateinit var status: TextView
    lateinit var serverField: EditText
    lateinit var controllerStatus: TextView
    lateinit var nowPlaying: TextView
    lateinit var preparedProgress: TextView
    lateinit var playPause: Button
    lateinit var libraryStatus: TextView
    lateinit var genreStatus: TextView
    lateinit var searchField: EditText
    lateinit var searchStatus: TextView
    private lateinit var searchRows: LinearLayout
    lateinit var albumSearch: EditText
    lateinit var albumStatus: TextView
    lateinit var albumTrackStatus: TextView
    private lateinit var albumList: LinearLayout
    private lateinit var albumTrackList: LinearLayout
    lateinit var favoritesStatus: TextView
    lateinit var offlineSummary: TextView
    private lateinit var favoriteList: LinearLayout
    lateinit var radioStatus: TextView
    lateinit var radioGenreStatus: TextView
    private lateinit var stationList: LinearLayout
    lateinit var diagnosticsText: TextView
    private lateinit var root: LinearLayout

    /**
     * Replaced only by a successful server test. Until then it is empty, so the library buttons
     * and the genre dialog have nothing to offer.
     */
    var tracks: List<JSONObject> = emptyList()
        private set
    /**
     * Holds keys from genreKey, not display names; an empty set means every genre.
     */
    private var selectedGenres: Set<String> = emptySet()
    /**
     * The last search's results, already sorted, kept for the play-results button.
     */
    private var searchResults: List<MediaItem> = emptyList()
    /**
     * Cleared and refilled in place by loadAlbums rather than replaced, so the watcher built with
     * it always sees the current rows.
     */
    val albumRows = ArrayList<Pair<JSONObject, View>>()
    private var albumWatcher: AlbumSearchWatcher? = null
    private var albumTracks: List<JSONObject> = emptyList()
    /**
     * Makes sure the download listener is added once, and removed in onDestroy only if it was
     * added.
     */
    private var watchingDownloads = false
    private var stations: List<RadioStation> = emptyList()
    private var selectedRadioGenres: Set<String> = emptySet()

    /**
     * Any change or removal of a download redraws the whole favorites list.
     */
    private val downloadListener = object : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) = showFavorites()
        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) = showFavorites()
    }

    /**
     * Every batch of player events redraws the title, the play/pause label and any error.
     */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = showPlayer()
    }

    // Polls the prepared copy's progress while the screen is visible; the service prepares it.
    private val progressPoll = object : Runnable {
        // onStart posts this once; afterwards it reposts itself until onStop removes it.
        override fun run() {
            val progress = PreparedMedia.progress()
            preparedProgress.visibility = if (progress.active) View.VISIBLE else View.GONE
            preparedProgress.text = "${progress.format} · ${progress.fileName} · ${progress.state} ${progress.percent}%"
            // A delay of 250 ms gives four updates a second.
            root.postDelayed(this, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(root) })

        // text() adds each label to root as it creates it, and row() and the explicit addView
        // calls do the same, so the order of these calls is the screen's order from top to bottom.
        status = text()
        serverField = EditText(this).apply {
            setHint(R.string.server_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Shows the last saved address, or an empty field before any successful format check
            // in testServer.
            setText(prefs.getString(KEY_SERVER, ""))
        }
        root.addView(serverField)
        row(button(R.string.test_server) { testServer() }, button(R.string.reset_home_trust) { confirmResetHomeTrust() })

        controllerStatus = text(R.string.controller_connecting)
        nowPlaying = text(R.string.nothing_playing)
        preparedProgress = text().apply { visibility = View.GONE }
        // Toggles on playWhenReady rather than on whether sound is playing, so a queue that is
        // still buffering counts as playing; showPlayer picks the label from the same flag.
        playPause = button(R.string.play) { controller?.run { if (playWhenReady) pause() else play() } }
        row(button(R.string.previous) { controller?.seekToPrevious() }, playPause, button(R.string.next) { controller?.seekToNext() })

        text(R.string.library)
        libraryStatus = text()
        genreStatus = text(R.string.all_genres)
        row(button(R.string.choose_genres) { chooseGenres() })
        row(
            button(R.string.play_library_order) {
                startQueue(libraryItems().sortedWith(LibrarySearchTitleComparator(LibrarySearchArtistComparator())))
            },
            button(R.string.shuffle_library) { startQueue(libraryItems().shuffled(), KEY_LIBRARY_SHUFFLE) },
        )

        searchField = EditText(this).apply { setHint(R.string.search_hint) }
        root.addView(searchField)
        row(button(R.string.search_label) { search() }, button(R.string.play_search_results) { startQueue(searchResults) })
        searchStatus = text()
        searchRows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(searchRows)

        row(button(R.string.browse_albums_title) { loadAlbums() })
        albumSearch = EditText(this).apply { setHint(R.string.search_albums) }
        root.addView(albumSearch)
        albumStatus = text()
        albumList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(albumList)
        albumTrackStatus = text()
        albumTrackList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(albumTrackList)
        // Plays the last opened album in the order openAlbum sorted it; before any album is opened
        // the list is empty and startQueue does nothing.
        row(button(R.string.play_album_order) { startQueue(albumTracks.map(::trackItem)) })

        text(R.string.favorites_label)
        row(button(R.string.add_favorite) { addFavorite() }, button(R.string.remove_favorite) { removeFavorite() })
        row(
            button(R.string.play_favorites_order) {
                startQueue(OfflineFavoritesStore.load(this).map(OfflineFavorite::toMediaItem))
                status.setText(R.string.favorites_order_started)
            },
            button(R.string.shuffle_favorites) {
                // The list is shuffled before weighting because weightedFavorites picks the first
                // of equal counters, so the shuffle decides which of equally weighted favorites
                // comes first.
                startQueue(weightedFavorites(OfflineFavoritesStore.load(this).shuffled()), KEY_FAVORITES_SHUFFLE)
                status.setText(R.string.favorites_shuffle_started)
            },
        )
        row(button(R.string.offline_sync_start) { syncOffline() })
        favoritesStatus = text()
        offlineSummary = text()
        favoriteList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(favoriteList)
        // Called here so stored favorites are listed before any sync starts.
        showFavorites()

        row(button(R.string.radio) { loadStations() }, button(R.string.choose_radio_genres) { chooseRadioGenres() })
        radioStatus = text(R.string.radio_not_loaded)
        radioGenreStatus = text(R.string.radio_genres_all)
        stationList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(stationList)

        row(
            button(R.string.diagnostics) { diagnosticsText.text = DiagnosticsStore.read(this) },
            button(R.string.copy_diagnostics) { copyDiagnostics() },
            button(R.string.clear_diagnostics) {
                DiagnosticsStore.clear(this)
                diagnosticsText.text = DiagnosticsStore.read(this)
            },
        )
        diagnosticsText = text().apply { text = DiagnosticsStore.read(this@MainActivity) }
    }

    override fun onStart() {
        super.onStart()
        controllerStatus.setText(R.string.controller_connecting)
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // A new controller is built on every start, since onStop releases the previous one.
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        // The listener runs on the main executor, so it may touch the views directly.
        future.addListener({
            // A future released by onStop is cancelled, and get() then throws.
            val connected = try { future.get() } catch (_: Exception) { null }
            controller = connected
            controllerStatus.setText(if (connected != null) R.string.controller_connected else R.string.controller_not_connected)
            connected?.addListener(playerListener)
            showPlayer()
        }, ContextCompat.getMainExecutor(this))
        // Starts the progress poll; onStop stops it.
        root.post(progressPoll)
    }

    override fun onStop() {
        root.removeCallbacks(progressPoll)
        // MediaController.releaseFuture releases a connected controller, or cancels a connection
        // still pending.
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
        // From here on, playback buttons do nothing and startQueue reports that no controller is
        // connected.
        controller = null
        super.onStop()
    }

    override fun onDestroy() {
        // Interrupts the background thread and drops requests still waiting in the queue.
        io.shutdownNow()
        if (watchingDownloads) OfflineMedia.downloadManager(this).removeListener(downloadListener)
        super.onDestroy()
    }

    private fun testServer() {
        val address = serverField.text.toString().trim().trimEnd('/')
        val uri = Uri.parse(address)
        // Only an https address with a host is accepted; anything else is not saved, and no
        // request is made.
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) {
            status.setText(R.string.https_required)
            return
        }
        // Saved before the request, so an address that fails the test is still used by later
        // requests.
        prefs.edit().putString(KEY_SERVER, address).apply()
        status.setText(R.string.testing_server)
        libraryStatus.setText(R.string.loading_library)
        background({ jsonObjects(fetch("/api/library/tracks")) }, { error ->
            status.text = getString(R.string.server_failed, error.message)
            libraryStatus.text = ""
        }) { loaded ->
            tracks = loaded
            status.setText(R.string.server_ok)
            libraryStatus.text = getString(R.string.tracks_available, loaded.size)
        }
    }

    /** The loaded tracks of the chosen genres, all of them when none is chosen. */
    private fun libraryItems(): List<MediaItem> = tracks
        .filter { selectedGenres.isEmpty() || genreKey(it.optString("genre")) in selectedGenres }
        .map(::trackItem)

    /**
     * Trims and lowercases genre names, so "Rock " and "rock" give the same key in both the
     * options and the filter.
     */
    private fun genreKey(genre: String) = genre.trim().lowercase(Locale.ROOT)

    private fun chooseGenres() {
        // For example, the genres "Rock", "rock " and "Jazz" give the keys "rock" and "jazz".
        // distinctBy keeps the first spelling, "Rock", and the list is sorted by key: Jazz, then
        // Rock. Blank genres are dropped, so tracks with no genre play only when no genre is
        // chosen.
        val options = tracks.map { it.optString("genre").trim() }
            .filter { it.isNotEmpty() }
            .distinctBy(::genreKey)
            .map { GenreOption(genreKey(it), it) }
            .sortedBy { it.key }
        chooseWithCheckBoxes(
            R.string.choose_genres,
            R.string.choose_genres_hint,
            options.map { checkBox(it.key, it.display, it.key in selectedGenres) },
            GenreCheckBoxFilter,
        ) { chosen ->
            selectedGenres = chosen
            // The genre selection changes nothing until the next library queue is started.
            genreStatus.text = if (chosen.isEmpty()) getString(R.string.all_genres) else getString(R.string.genres_selected, chosen.size)
        }
    }

    private fun checkBox(key: String, display: String, checked: Boolean) = CheckBox(this).apply {
        text = display
        // The tag carries the key that chooseWithCheckBoxes reads back on apply.
        tag = key
        isChecked = checked
    }

    /**
     * A dialog of a hint above the check boxes; on apply, the dialog's children are read back
     * through the filter, so only the check boxes give the chosen keys.
     */
    private fun chooseWithCheckBoxes(
        title: Int,
        hint: Int,
        boxes: List<CheckBox>,
        filter: (Any?) -> Boolean,
        apply: (Set<String>) -> Unit,
    ) {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(this).apply { setText(hint) })
        boxes.forEach(list::addView)
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(list) })
            .setPositiveButton(R.string.apply) { _, _ ->
                apply(children(list).filter(filter).map { it as CheckBox }.filter { it.isChecked }.map { it.tag as String }.toSet())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A snapshot of the children, in index order.
     */
    private fun children(group: ViewGroup): List<View> = List(group.childCount) { group.getChildAt(it) }

    private fun search() {
        val query = searchField.text.toString().trim()
        // An empty query leaves the last results and rows as they were.
        if (query.isEmpty()) return
        searchStatus.setText(R.string.loading_search_results)
        // URLEncoder encodes a space as "+", so "blue moon" is sent as "blue+moon".
        background({ jsonObjects(fetch("/api/library/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8.name()))) }, { error ->
            searchStatus.text = getString(R.string.server_failed, error.message)
        }) { found ->
            searchResults = found.map(::trackItem).sortedWith(SearchResultsTitleComparator(SearchResultsArtistComparator()))
            // The status is cleared when there are results, and the rows are rebuilt from scratch
            // on every search.
            searchStatus.text = if (searchResults.isEmpty()) getString(R.string.no_search_results) else ""
            searchRows.removeAllViews()
            searchResults.forEach { item ->
                searchRows.addView(TextView(this).apply { text = "${item.mediaMetadata.title} — ${item.mediaMetadata.artist}" })
            }
        }
    }

    /**
     * Lists the server's albums, one row each, and hands the rows to a new filter watcher; the
     * watcher of an earlier list is removed, as it holds that list.
     */
    private fun loadAlbums() {
        background({ jsonObjects(fetch("/api/library/albums")) }, { error ->
            albumStatus.text = getString(R.string.server_failed, error.message)
        }) { albums ->
            albumRows.clear()
            albumList.removeAllViews()
            albums.forEach { album ->
                val row = TextView(this).apply {
                    text = "${album.optString("title")} — ${album.optString("artist")}"
                    setOnClickListener { openAlbum(album) }
                }
                albumList.addView(row)
                albumRows.add(Pair(album, row))
            }
            // The old watcher is removed first, so the field has one watcher at a time, holding
            // this list.
            albumWatcher?.let(albumSearch::removeTextChangedListener)
            albumWatcher = AlbumSearchWatcher(albumSearch, albumRows, albumStatus, this, albums)
                .also(albumSearch::addTextChangedListener)
            // Filters at once, so text already in the field applies to the new list.
            applyAlbumFilter(albumSearch, albumRows, albumStatus, this, albums)
        }
    }

    /** Lists the album's tracks by track number, unnumbered ones last and equal numbers by title. */
    private fun openAlbum(album: JSONObject) {
        val title = album.optString("title")
        albumTrackStatus.setText(R.string.loading_album)
        // The album is requested by its title alone.
        background({ jsonObjects(fetch("/api/library/album?title=" + URLEncoder.encode(title, StandardCharsets.UTF_8.name()))) }, { error ->
            albumTrackStatus.text = getString(R.string.server_failed, error.message)
        }) { found ->
            albumTracks = found.sortedWith(AlbumTitleComparator(AlbumTrackNumberComparator()))
            albumTrackStatus.text = getString(R.string.album_track_count, title, albumTracks.size)
            albumTrackList.removeAllViews()
            albumTracks.forEach { track ->
                val number = if (track.isNull("track_number")) "–" else track.optInt("track_number").toString()
                albumTrackList.addView(TextView(this).apply { text = "$number. ${track.optString("title")}" })
            }
        }
    }

    /** Keeps the current library track as a favorite, with its artwork's place for offline play. */
    private fun addFavorite() {
        // Returns when nothing is playing or no controller is connected. Items whose media id
        // begins with "radio:" are radio streams and cannot be favorites.
        val item = controller?.currentMediaItem?.takeUnless { it.mediaId.startsWith("radio:") } ?: return
        val path = item.mediaId
        // The id is derived from the library path, so the same track always gives the same id; the
        // check below keeps the list free of duplicates.
        val id = OfflineFavoritesStore.stableId(path)
        val favorites = OfflineFavoritesStore.load(this)
        if (favorites.none { it.id == id }) {
            val metadata = item.mediaMetadata
            val favorite = OfflineFavorite(
                id = id,
                path = path,
                uri = streamUri(path),
                title = metadata.title?.toString().orEmpty(),
                artist = metadata.artist?.toString().orEmpty(),
                album = metadata.albumTitle?.toString().orEmpty(),
                artworkUri = metadata.artworkUri?.toString().orEmpty(),
                artworkPath = OfflineFavoritesStore.artworkFile(this, id).absolutePath,
                mimeType = OfflineFavoritesStore.mimeForPath(path, false),
            )
            OfflineFavoritesStore.save(this, favorites + favorite)
        }
        showFavorites()
    }

    /** Drops the current track from the favorites, with its download and its pending mark. */
    private fun removeFavorite() {
        // Works for any current item; when its id is not among the favorites, the saved list stays
        // the same.
        val item = controller?.currentMediaItem ?: return
        val id = OfflineFavoritesStore.stableId(item.mediaId)
        OfflineFavoritesStore.save(this, OfflineFavoritesStore.load(this).filter { it.id != id })
        // The download and the worker's pending mark share the favorite's id.
        OfflineMedia.downloadManager(this).removeDownload(id)
        FavoriteOfflineWorker.clearPending(id)
        showFavorites()
    }

    /**
     * Orders the favorites by smooth weighted round-robin, each appearing as often in a cycle as
     * its weight: the largest number of favorites that one artist has, divided by the number its
     * own artist has, so that every artist gets about the same share of the plays.
     */
    private fun weightedFavorites(favorites: List<OfflineFavorite>): List<MediaItem> {
        // Artists are compared in lowercase, so "Abba" and "ABBA" count as one artist. An empty
        // list has no maximum and returns an empty queue.
        val perArtist = favorites.groupingBy { it.artist.lowercase(Locale.ROOT) }.eachCount()
        val most = perArtist.values.maxOrNull() ?: return emptyList()
        // Weights use integer division. Artist A with 3 favorites and B with 1 gives most = 3, so
        // each A favorite weighs 1 and B's weighs 3. With A at 2 and B at 3, every weight is 1,
        // since 3 / 2 = 1.
        val entries = favorites.map { WeightedFavoritesEntry(it.toMediaItem(), most / perArtist.getValue(it.artist.lowercase(Locale.ROOT))) }
        // The total is the queue's length; in the first example it is 6, and the order comes out
        // as b, a1, a2, b, a3, b.
        val total = entries.sumOf { it.weight }
        return List(total) {
            entries.forEach { it.current += it.weight }
            // maxBy returns the first of equal counters, so list order breaks ties.
            val next = entries.maxBy { it.current }
            // After each pick the counters sum to zero again, which keeps the cycle's counts
            // exactly equal to the weights.
            next.current -= total
            next.item
        }
    }

    /**
     * Saves each favorite's artwork for offline play, then hands the favorites to the offline
     * worker and starts the download service that runs OfflineMedia's downloads.
     */
    private fun syncOffline() {
        // The favorites and the server address are read on the main thread before the work starts.
        val favorites = OfflineFavoritesStore.load(this)
        val base = server()
        background({
            // One failed artwork request ends the whole sync in the failure callback, and nothing
            // is handed to the worker.
            favorites.filter { it.artworkUri.isNotBlank() }.forEach { favorite ->
                val file = OfflineFavoritesStore.artworkFile(this, favorite.id)
                file.parentFile?.mkdirs()
                // An artwork address that begins with "/" goes to the saved server; an absolute
                // one is fetched as it stands.
                file.writeBytes(fetchBytes(favorite.artworkUri))
            }
        }, { error ->
            status.text = getString(R.string.offline_sync_failed, error.message)
        }) {
            FavoriteOfflineWorker.enqueue(this, base, favorites)
            DownloadService.start(this, FavoriteDownloadService::class.java)
            // The download listener is added only on the first sync of this screen's life.
            if (!watchingDownloads) OfflineMedia.downloadManager(this).addListener(downloadListener)
            watchingDownloads = true
            status.setText(R.string.offline_sync_queued)
            showFavorites()
        }
    }

    private fun showFavorites() {
        val favorites = OfflineFavoritesStore.load(this)
        // Ids of favorites whose downloads OfflineFavoritesStore reports as completed.
        val completed = OfflineFavoritesStore.completed(this).map { it.id }.toSet()
        favoritesStatus.text = if (favorites.isEmpty()) getString(R.string.no_favorites) else getString(R.string.favorites_count, favorites.size)
        val offline = resources.getQuantityString(R.plurals.offline_songs, completed.size, completed.size)
        // The worker keeps a favorite pending until its next run sees the download done.
        val pending = favorites.count { it.id !in completed && FavoriteOfflineWorker.isPending(it.id) }
        offlineSummary.text = getString(R.string.offline_summary, offline, pending)
        favoriteList.removeAllViews()
        favorites.forEach { favorite ->
            val state = when {
                favorite.id in completed -> "offline"
                FavoriteOfflineWorker.isPending(favorite.id) -> "pending"
                else -> "online"
            }
            favoriteList.addView(TextView(this).apply { text = getString(R.string.favorite_offline_state, favorite.title, state) })
        }
    }

    private fun loadStations() {
        radioStatus.setText(R.string.radio_loading)
        background({ jsonObjects(fetch("/api/radio/stations")) }, { error ->
            radioStatus.text = getString(R.string.radio_failed, error.message)
        }) { found ->
            stations = found.map {
                RadioStation(
                    id = it.getString("id"),
                    name = it.optString("name"),
                    genre = it.optString("genre"),
                    genreDisplay = it.optString("genreDisplay"),
                    description = it.optString("description"),
                    streamUrl = it.getString("streamUrl"),
                    providerName = it.optString("providerName"),
                    websiteUrl = it.optString("websiteUrl"),
                    supportUrl = it.optString("supportUrl"),
                    supportLabel = it.optString("supportLabel"),
                )
            }
            radioStatus.text = if (stations.isEmpty()) getString(R.string.radio_no_stations) else getString(R.string.radio_loaded, stations.size)
            showStations()
        }
    }

    private fun chooseRadioGenres() {
        // Options are distinct pairs of genre key and display name, ordered by
        // RadioGenreComparator.
        val genres = stations.map { Pair(it.genre, it.genreDisplay) }.distinct().sortedWith(RadioGenreComparator())
        chooseWithCheckBoxes(
            R.string.choose_radio_genres,
            R.string.choose_radio_genres_hint,
            genres.map { checkBox(it.first, it.second, it.first in selectedRadioGenres) },
            RadioGenreCheckBoxFilter,
        ) { chosen ->
            selectedRadioGenres = chosen
            radioGenreStatus.text = when (chosen.size) {
                0 -> getString(R.string.radio_genres_all)
                // With a single genre chosen, its display name is shown, taken from the first pair
                // with that key.
                1 -> getString(R.string.radio_genres_one, genres.first { it.first in chosen }.second)
                else -> getString(R.string.radio_genres_selected, chosen.size)
            }
            // Unlike the library genres, the station list is redrawn at once.
            showStations()
        }
    }

    /** One row for each station of the chosen genres; tapping it plays the station. */
    private fun showStations() {
        stationList.removeAllViews()
        stations.filter { selectedRadioGenres.isEmpty() || it.genre in selectedRadioGenres }.forEach { station ->
            stationList.addView(TextView(this).apply {
                text = if (station.description.isBlank()) station.name else getString(R.string.station_with_description, station.name, station.description)
                setOnClickListener {
                    startQueue(listOf(station.toMediaItem()))
                    status.text = getString(R.string.connecting_station, station.name)
                }
            })
        }
    }

    private fun copyDiagnostics() {
        val text = DiagnosticsStore.read(this)
        diagnosticsText.text = text
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(getString(R.string.diagnostics), text))
        status.setText(R.string.diagnostics_copied)
    }

    private fun confirmResetHomeTrust() {
        AlertDialog.Builder(this)
            .setMessage(R.string.reset_home_trust_confirm)
            .setPositiveButton(R.string.reset) { _, _ ->
                RalsaRenTls.resetHomeTrust(this)
                status.setText(R.string.home_trust_reset)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showPlayer() {
        // Called both by the player listener and after a connection attempt; a null controller
        // shows "nothing playing" and the play label.
        val player = controller
        val metadata = player?.currentMediaItem?.mediaMetadata
        nowPlaying.text = if (metadata == null) {
            getString(R.string.nothing_playing)
        } else {
            listOfNotNull(metadata.title, metadata.artist).joinToString(" — ")
        }
        playPause.setText(if (player?.playWhenReady == true) R.string.pause else R.string.play)
        // An error is written only when one is present; a later state without an error leaves the
        // old message in status.
        player?.playerError?.let { status.text = getString(R.string.playback_error, it.errorCodeName) }
    }

    /**
     * Replaces the player's queue with the items and plays them from the first one. The shuffle
     * flag it names is set for PlaybackService's continuous cycles and the other one cleared; plain
     * playback clears both. A new shuffle queue that replaces one played while a shuffle was
     * active asks the service to rebuild its template from the new queue.
     */
    private fun startQueue(items: List<MediaItem>, shuffleFlag: String? = null) {
        val player = controller
        if (player == null) {
            status.setText(R.string.controller_not_connected)
            return
        }
        if (items.isEmpty()) return
        // Read before being overwritten, so this records whether a shuffle was active before this
        // queue.
        val shuffling = prefs.getBoolean(KEY_LIBRARY_SHUFFLE, false) || prefs.getBoolean(KEY_FAVORITES_SHUFFLE, false)
        // For example, during a library shuffle a tap on shuffle favorites sets the favorites
        // flag, clears the library flag and sets the home-return mark. A plain order instead
        // clears both flags and leaves the mark as it was.
        prefs.edit()
            .putBoolean(KEY_LIBRARY_SHUFFLE, shuffleFlag == KEY_LIBRARY_SHUFFLE)
            .putBoolean(KEY_FAVORITES_SHUFFLE, shuffleFlag == KEY_FAVORITES_SHUFFLE)
            .apply { if (shuffleFlag != null && shuffling) putBoolean(KEY_HOME_RETURN_PENDING, true) }
            .apply()
        // setMediaItems replaces the whole queue and starts from its first item.
        player.setMediaItems(items)
        player.prepare()
        player.play()
    }

    /** A library track as a queue item: its media id is the library path. */
    fun trackItem(track: JSONObject): MediaItem {
        // getString throws when "path" is missing, while the other fields fall back to empty text.
        val path = track.getString("path")
        val metadata = MediaMetadata.Builder()
            .setTitle(track.optString("title"))
            .setArtist(track.optString("artist"))
            .setAlbumTitle(track.optString("album"))
            .setGenre(track.optString("genre"))
            .apply {
                // The track number is set only when present and not null, so missing numbers do
                // not become 0.
                if (!track.isNull("track_number")) setTrackNumber(track.optInt("track_number"))
                track.optString("artwork").takeIf { it.isNotBlank() }?.let { setArtworkUri(Uri.parse(it)) }
            }
            .build()
        // The stream URI is built from the server saved when the item is made.
        return MediaItem.Builder()
            .setMediaId(path)
            .setUri(streamUri(path))
            .setMediaMetadata(metadata)
            .build()
    }

    private fun streamUri(path: String): String =
        "${server()}/api/library/android-stream?path=${URLEncoder.encode(path, StandardCharsets.UTF_8.name())}"

    /**
     * Empty when no address has been saved.
     */
    private fun server(): String = prefs.getString(KEY_SERVER, "").orEmpty()

    /** Reads an endpoint of the saved server, or an absolute URL, on the calling thread. */
    private fun fetchBytes(endpoint: String): ByteArray {
        // With no saved server, a relative endpoint stays relative, and URL throws
        // MalformedURLException, which reaches the caller's failure callback.
        val url = if (endpoint.startsWith("/")) server() + endpoint else endpoint
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 30000
            val code = connection.responseCode
            // Any status outside 2xx becomes an IOException such as "HTTP 404", whose message the
            // screens show.
            if (code !in 200..299) throw IOException("HTTP $code")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Disconnects on success and on failure alike.
            connection.disconnect()
        }
    }

    /**
     * Bodies are always read as UTF-8, whatever the response declares.
     */
    private fun fetch(endpoint: String): String = String(fetchBytes(endpoint), Charsets.UTF_8)

    private fun jsonObjects(body: String): List<JSONObject> {
        // The body must be a JSON array of objects; anything else throws JSONException inside the
        // background work, which sends it down the failure path.
        val array = JSONArray(body)
        return List(array.length()) { array.getJSONObject(it) }
    }

    /** Runs work on the background thread and hands its result, or its failure, to the screen. */
    private fun <T> background(work: () -> T, failed: (Exception) -> Unit, done: (T) -> Unit) {
        // The single-thread executor runs requests one at a time, in the order they were made.
        io.execute {
            try {
                val result = work()
                runOnUiThread { done(result) }
            } catch (error: Exception) {
                // Every failed request is also logged to the diagnostics, with the exception's
                // class and message.
                DiagnosticsStore.event(this, "screen request FAILED · ${error.javaClass.simpleName}: ${error.message}")
                runOnUiThread { failed(error) }
            }
        }
    }

    /**
     * Adds the label to root as it creates it.
     */
    private fun text(textId: Int? = null): TextView = TextView(this).apply {
        textId?.let(::setText)
        root.addView(this)
    }

    /**
     * Unlike text(), this does not add the button; callers place it with row.
     */
    private fun button(textId: Int, onClick: () -> Unit): Button = Button(this).apply {
        setText(textId)
        setOnClickListener { onClick() }
    }

    /** Views side by side, sharing the width evenly. */
    private fun row(vararg views: View) {
        root.addView(LinearLayout(this).apply {
            // A width of 0 with weight 1 gives each view an equal share of the row.
            views.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        })
    }

    /**
     * The shuffle flags and the home-return mark are written only by startQueue on this screen.
     */
    companion object {
        private const val PREFS = "ralsaren_native"
        private const val KEY_SERVER = "server"
        private const val KEY_LIBRARY_SHUFFLE = "library_shuffle_active"
        private const val KEY_FAVORITES_SHUFFLE = "favorites_shuffle_active"
        private const val KEY_HOME_RETURN_PENDING = "library_shuffle_home_return_pending"
    }
}
