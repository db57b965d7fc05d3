/*
 * Makes offline favorites playable without a connection by processing a list on one background
 * thread. For each item it checks the existing download, prepares a local copy if the path needs
 * one, and queues a download. enqueue bumps a generation counter, and a run returns as soon as it
 * sees a newer value. pendingIds tracks items still being worked on and is cleared on completion,
 * skip or failure. Each failure is logged to DiagnosticsStore, and the loop moves on to the next
 * item.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object FavoriteOfflineWorker {
    /**
     * A single thread means runs never overlap. A newer list waits until the older run sees the
     * new ticket and returns.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val generation = AtomicInteger(0)
    private val pendingIds = ConcurrentHashMap.newKeySet<String>()

    fun isPending(id: String): Boolean = pendingIds.contains(id)
    fun clearPending(id: String) { pendingIds.remove(id) }

    fun enqueue(context: Context, base: String, items: List<OfflineFavorite>) {
        val app = context.applicationContext
        // Drops pending IDs that are absent from the new list. For example, pending {a,b} with
        // items [b,c] leaves {b}.
        pendingIds.retainAll(items.map { it.id }.toSet())
        val ticket = generation.incrementAndGet()
        executor.execute { process(app, base, items, ticket) }
    }

    // A newer enqueue bumps the generation, which stops any run still working on an older list.
    private fun process(
        app: Context,
        base: String,
        items: List<OfflineFavorite>,
        ticket: Int,
    ) {
        for (initial in items) {
            if (ticket != generation.get()) return
            var item = initial
            // If the state lookup fails, the item is treated as having no download and is
            // processed again.
            val existing = try {
                OfflineMedia.downloadState(app, item.id)
            } catch (error: Exception) {
                null
            }
            try {
                val ready = existing?.state == Download.STATE_COMPLETED &&
                    existing.request.uri.toString() == item.uri &&
                    existing.request.customCacheKey == item.cacheKey
                // An item is skipped only if its download completed with the same URI and cache
                // key, and either it needs no prepared copy or its URI already targets the
                // mobile-cache endpoint.
                if (ready &&
                    (!PreparedMedia.requiresOfflinePreparedCopy(item.path) ||
                        Uri.parse(item.uri).path == "/api/library/mobile-cache")
                ) {
                    pendingIds.remove(item.id)
                    continue
                }
                pendingIds.add(item.id)

                // The prepared copy is built from the android-stream URL with the path
                // URL-encoded. This call blocks the worker thread.
                if (PreparedMedia.requiresOfflinePreparedCopy(item.path) &&
                    Uri.parse(item.uri).path != "/api/library/mobile-cache"
                ) {
                    val encoded = URLEncoder.encode(item.path, StandardCharsets.UTF_8.name())
                    val source = Uri.parse("$base/api/library/android-stream?path=$encoded")
                    val prepared = PreparedMedia.prepareBlocking(
                        app,
                        source,
                        item.path,
                        "native-offline",
                        "offline worker prepare",
                        publishUiProgress = false,
                    ).toString()
                    // The ticket is checked again after the blocking prepare, so a superseded run
                    // never rewrites stored favorites.
                    if (ticket != generation.get()) return
                    item = item.copy(
                        uri = prepared,
                        mimeType = OfflineFavoritesStore.mimeForPath(item.path, true),
                    )
                    val favorites = OfflineFavoritesStore.load(app).toMutableList()
                    val index = favorites.indexOfFirst { it.id == item.id }
                    // The stored favorite gets the new URI and MIME type only if it is still in
                    // the saved list.
                    if (index >= 0) {
                        favorites[index] = item
                        OfflineFavoritesStore.save(app, favorites)
                    }
                }

                // The state is read again because the URI may have just changed. A completed
                // download that matches the new URI needs no new request.
                val current = try {
                    OfflineMedia.downloadState(app, item.id)
                } catch (error: Exception) {
                    null
                }
                if (current?.state == Download.STATE_COMPLETED &&
                    current.request.uri.toString() == item.uri &&
                    current.request.customCacheKey == item.cacheKey
                ) {
                    pendingIds.remove(item.id)
                    continue
                }
                OfflineMedia.queueDownload(app, item.toDownloadRequest())
                DiagnosticsStore.event(app, "offline Favorite download queued · ${item.title}")
            } catch (error: Exception) {
                pendingIds.remove(item.id)
                DiagnosticsStore.event(
                    app,
                    "offline Favorite worker FAILED · ${error.javaClass.simpleName}: ${error.message} · ${item.title}",
                )
            }
        }
    }
}
