/*
 * Lazily builds and holds one shared set of Media3 download objects: a database provider, a
 * non-evicting SimpleCache under the app's files directory, an HTTP source factory and a
 * DownloadManager that uses them. Every public method calls ensure first, so these objects are
 * created on first use and reused afterwards. Downloads write into the cache, and the playback
 * factory reads from the same cache, so completed favorites can play from local storage.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import android.os.Handler
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

object OfflineMedia {
    @Volatile private var initialized = false
    private lateinit var databaseProvider: StandaloneDatabaseProvider
    private lateinit var cache: SimpleCache
    private lateinit var manager: DownloadManager
    private lateinit var httpFactory: DefaultHttpDataSource.Factory

    /**
     * The lock plus the volatile flag ensure concurrent first calls build only one set of objects;
     * Media3 allows a single SimpleCache per folder.
     */
    @Synchronized
    private fun ensure(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext
        databaseProvider = StandaloneDatabaseProvider(appContext)
        cache = SimpleCache(
            File(appContext.filesDir, "offline_favorites_media3"),
            NoOpCacheEvictor(),
            databaseProvider,
        )
        httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("RalsaRen-Native/0.8.13")
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(true)
        // The executor runs each downloader task inline on the thread that submits it, and at most
        // two downloads run at once.
        manager = DownloadManager(
            appContext,
            databaseProvider,
            cache,
            httpFactory,
            Executor { it.run() },
        ).apply {
            setMaxParallelDownloads(2)
        }
        initialized = true
    }

    fun downloadManager(context: Context): DownloadManager {
        ensure(context)
        return manager
    }

    fun playbackDataSourceFactory(context: Context): DataSource.Factory {
        ensure(context)
        val upstream = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(httpFactory)
            .setCacheWriteDataSinkFactory(null)
        return RoutedPlaybackDataSourceFactory(context.applicationContext, httpFactory, upstream)
    }

    @Throws(IOException::class)
    fun downloadState(context: Context, id: String): Download? {
        ensure(context)
        return manager.downloadIndex.getDownload(id)
    }

    fun queueDownload(context: Context, request: DownloadRequest) {
        ensure(context)
        // DownloadManager must be used on its application looper, the thread it was created on, so
        // adding and resuming are posted there; resumeDownloads unpauses the manager so the new
        // request can start.
        Handler(manager.applicationLooper).post {
            manager.addDownload(request)
            manager.resumeDownloads()
        }
    }
}
