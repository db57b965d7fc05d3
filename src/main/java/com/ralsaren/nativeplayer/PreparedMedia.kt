/*
 * Asks a media server to prepare a library file and blocks until that request finishes, then
 * returns a URI on the same server for fetching the prepared copy. Keys are server plus library
 * path: a set remembers prepared keys so repeat calls return at once, and a per-key lock makes
 * concurrent callers for one key wait for a single request. While a request runs, an optional
 * daemon thread polls a status endpoint. Both threads replace one volatile snapshot that callers
 * read through progress(), and a shared stop flag and its lock decide which write comes last.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object PreparedMedia {
    /**
     * Replaced whole rather than mutated, so a reader never sees fields from two different
     * updates; updatedAt is epoch milliseconds.
     */
    data class ProgressSnapshot(
        val active: Boolean,
        val fileName: String,
        val format: String,
        val percent: Int,
        val state: String,
        val updatedAt: Long
    )


    /**
     * Volatile because the preparing thread and the polling thread write it while other threads
     * read it.
     */
    @Volatile
    private var progressSnapshot = ProgressSnapshot(false, "", "", 0, "idle", 0)

    fun progress(): ProgressSnapshot = progressSnapshot

    private fun publishProgress(fileName: String, libraryPath: String, percent: Int, state: String, active: Boolean) {
        // Format is the text after the last dot, upper-cased: "song.m4a" gives "M4A". Percent is
        // clamped, so 120 becomes 100 and -5 becomes 0.
        progressSnapshot = ProgressSnapshot(
            active = active,
            fileName = fileName,
            format = libraryPath.substringAfterLast('.').uppercase(Locale.ROOT),
            percent = percent.coerceIn(0, 100),
            state = state,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Nothing here removes a key, so a key once prepared skips preparation for the rest of the
     * process.
     */
    private val ready = ConcurrentHashMap.newKeySet<String>()
    /**
     * One monitor object per key. It is dropped after each attempt, whether the attempt succeeds
     * or fails.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    fun requiresLivePreparedCopy(path: String): Boolean {
        // The query is cut off and case is ignored, so "a/b.M4A?x=1" matches.
        val lowerPath = path.substringBefore('?').lowercase(Locale.ROOT)
        return lowerPath.endsWith(".m4a") || lowerPath.endsWith(".wma")
    }

    fun requiresOfflinePreparedCopy(path: String): Boolean = requiresLivePreparedCopy(path)

    @Throws(IOException::class)
    fun prepareBlocking(context: Context, sourceUri: Uri, libraryPath: String, client: String, diagnosticPrefix: String = "prepared media", publishUiProgress: Boolean = true): Uri {
        // The key includes scheme and authority, so one path on two servers is prepared
        // separately.
        val key = sourceUri.scheme + "://" + sourceUri.encodedAuthority + "|" + libraryPath
        val base = Uri.Builder().scheme(sourceUri.scheme).encodedAuthority(sourceUri.encodedAuthority)
        val preparedUri = base.path("/api/library/mobile-cache").appendQueryParameter("path", libraryPath).build()
        if (ready.contains(key)) return preparedUri
        val lock = locks.computeIfAbsent(key) { Any() }
        synchronized(lock) {
            // Checked again under the lock because another caller may have finished while this one
            // waited.
            if (ready.contains(key)) return preparedUri
            // Handles both separator styles: "C:\\Music/x.wma" gives "x.wma".
            val shortName = libraryPath.substringAfterLast('\\').substringAfterLast('/')
            DiagnosticsStore.event(context, "$diagnosticPrefix start · $shortName")
            if (publishUiProgress) publishProgress(shortName, libraryPath, 0, "starting", true)
            val stopPolling = AtomicBoolean(false)
            val monitor = if (publishUiProgress) startProgressPolling(sourceUri, libraryPath, shortName, stopPolling) else null
            val started = System.currentTimeMillis()
            // The request parameter is the current time, so each call sends a distinct URL.
            val endpoint = base.path("/api/library/mobile-prepare")
                .appendQueryParameter("path", libraryPath)
                .appendQueryParameter("client", client)
                .appendQueryParameter("request", System.currentTimeMillis().toString())
                .build().toString()
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 180000
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                // Reading the response code sends the request and blocks until the headers arrive,
                // or until the connect or read timeout throws.
                val code = connection.responseCode
                if (code !in 200..299) {
                    // Reading the error body is best-effort; if it fails or is blank, the message
                    // carries only the HTTP code.
                    val errorBody = try { connection.errorStream?.bufferedReader()?.use { it.readText() } } catch (_: Exception) { null }
                    throw IOException("preparation failed: HTTP $code" + if (errorBody.isNullOrBlank()) "" else " · $errorBody")
                }
                // The body is discarded. Reading to the end makes this method return only after
                // the server finishes its response.
                connection.inputStream.use { input ->
                    val scratch = ByteArray(1024)
                    while (input.read(scratch) >= 0) Unit
                }
                ready.add(key)
                // Setting the flag under its lock waits out any poll that is mid-publish, so the
                // "ready" below is the last snapshot written.
                synchronized(stopPolling) { stopPolling.set(true) }
                if (publishUiProgress) publishProgress(shortName, libraryPath, 100, "ready", false)
                DiagnosticsStore.event(context, "$diagnosticPrefix ready · ${System.currentTimeMillis() - started} ms · $shortName")
                return preparedUri
            } catch (error: Exception) {
                synchronized(stopPolling) { stopPolling.set(true) }
                // Keeps the last polled percent, so the UI shows where preparation stopped.
                if (publishUiProgress) publishProgress(shortName, libraryPath, progressSnapshot.percent, "error", false)
                DiagnosticsStore.event(context, "$diagnosticPrefix FAILED · ${error.javaClass.simpleName}: ${error.message} · $shortName")
                throw error
            } finally {
                // Runs even when no monitor exists. The interrupt wakes a poller sleeping between
                // requests.
                stopPolling.set(true)
                monitor?.interrupt()
                connection.disconnect()
                // The two-argument remove deletes the entry only if it still maps to this lock.
                locks.remove(key, lock)
            }
        }
        return preparedUri
    }

    private fun startProgressPolling(sourceUri: Uri, libraryPath: String, shortName: String, stop: AtomicBoolean): Thread {
        val endpoint = Uri.Builder()
            .scheme(sourceUri.scheme)
            .encodedAuthority(sourceUri.encodedAuthority)
            .path("/api/library/mobile-transcode-status")
            .appendQueryParameter("path", libraryPath)
            .build()
        val thread = Thread({
            while (!stop.get()) {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(endpoint.toString()).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 2000
                    connection.readTimeout = 2000
                    connection.useCaches = false
                    connection.setRequestProperty("Accept", "application/json")
                    if (connection.responseCode in 200..299) {
                        val json = connection.inputStream.bufferedReader().use { it.readText() }
                        val status = JSONObject(json)
                        if (status.optBoolean("ok", false)) {
                            val state = status.optString("state", "waiting")
                            // Percent is capped at 99 until the server reports "ready", so 100
                            // appears only on completion.
                            val percent = if (state == "ready") 100 else status.optInt("percent", 0).coerceIn(0, 99)
                            val active = state != "ready" && state != "error"
                            // Under the flag's lock, so no poll lands after the final ready or error.
                            synchronized(stop) { if (!stop.get()) publishProgress(shortName, libraryPath, percent, state, active) }
                            // Terminal states end the loop even before the preparing thread sets
                            // the flag.
                            if (state == "ready" || state == "error") break
                        }
                    }
                } catch (_: Exception) {
                    // Progress is best-effort only.
                } finally {
                    connection?.disconnect()
                }
                // An interrupt during the 250 ms pause ends polling at once.
                try { Thread.sleep(250) } catch (_: InterruptedException) { break }
            }
        }, "RalsaRen-TranscodeProgress")
        // As a daemon, the thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        return thread
    }
}
