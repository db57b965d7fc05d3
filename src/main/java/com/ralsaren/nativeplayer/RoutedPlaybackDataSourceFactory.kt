/*
 * Builds a fresh routing data source for each request, pairing a new live source and a new offline
 * source from the two given factories.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import androidx.media3.datasource.DataSource

internal class RoutedPlaybackDataSourceFactory(
    private val context: Context,
    private val liveFactory: DataSource.Factory,
    private val offlineFactory: DataSource.Factory,
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        RoutedPlaybackDataSource(context, liveFactory.createDataSource(), offlineFactory.createDataSource())
}
