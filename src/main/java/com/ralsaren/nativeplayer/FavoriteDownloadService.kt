/*
 * Runs media3 downloads for offline favorites as a foreground service. It takes its download
 * manager from OfflineMedia, returns no scheduler, and builds the notification shown while
 * downloads run, with a count of active downloads and a tap target that opens MainActivity.
 */
package com.ralsaren.nativeplayer

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

class FavoriteDownloadService : DownloadService(
    NOTIFICATION_ID,
    DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.download_channel_name,
    R.string.download_channel_description,
) {
    override fun getDownloadManager(): DownloadManager = OfflineMedia.downloadManager(this)
    override fun getScheduler(): Scheduler? = null

    override fun getForegroundNotification(
        downloads: List<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Counts downloading and queued entries. For example, two queued and one completed gives
        // 2. The notification stays ongoing only while this count is above zero.
        val active = downloads.count { it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED }
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one pending intent across
        // notification refreshes.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.download_notification_title))
            .setContentText(getString(R.string.download_notification_text, active))
            .setOngoing(active > 0)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        /**
         * The channel ID is passed to the superclass and to the builder, so the notification is
         * posted to the channel the service declares.
         */
        const val CHANNEL_ID = "ralsaren_offline_favorites"
        const val NOTIFICATION_ID = 2201
    }
}
