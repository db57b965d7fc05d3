/*
 * Wraps a live and an offline Media3 data source and forwards each open, read and close cycle to
 * whichever one the spec selects. open stores the chosen source in active, which read, getUri and
 * getResponseHeaders use until close clears it, so open must come first.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Sends reads to the offline source when the spec key starts with "offline:", otherwise to the live source,
 * swapping in a prepared copy for live library streams that need one.
 */
internal class RoutedPlaybackDataSource(
    private val context: Context,
    private val live: DataSource,
    private val offline: DataSource,
) : DataSource {
    private var active: DataSource? = null

    /**
     * Both wrapped sources get the listener, because which one serves a spec is known only at
     * open.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        live.addTransferListener(transferListener)
        offline.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val routeOffline = dataSpec.key?.startsWith("offline:") == true
        val selected = if (routeOffline) offline else live
        active = selected
        return selected.open(if (routeOffline) dataSpec else prepareLiveFormatIfNeeded(dataSpec))
    }

    private fun prepareLiveFormatIfNeeded(dataSpec: DataSpec): DataSpec {
        val uri = dataSpec.uri
        // Only this library stream endpoint is checked; its path query parameter is trimmed, and a
        // missing parameter becomes an empty string.
        if (uri.path != "/api/library/android-stream") return dataSpec
        val source = uri.getQueryParameter("path")?.trim().orEmpty()
        if (!PreparedMedia.requiresLivePreparedCopy(source)) return dataSpec
        return dataSpec.withUri(
            PreparedMedia.prepareBlocking(
                context,
                uri,
                source,
                "native-live",
                "prepared current",
            )
        )
    }

    /**
     * With no open source, read reports end of input as -1.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        active?.read(buffer, offset, length) ?: -1

    override fun getUri(): Uri? = active?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        active?.responseHeaders ?: emptyMap()

    /**
     * active is cleared even if closing throws, so a later read returns -1 instead of reaching a
     * closed source.
     */
    override fun close() {
        try {
            active?.close()
        } finally {
            active = null
        }
    }
}
