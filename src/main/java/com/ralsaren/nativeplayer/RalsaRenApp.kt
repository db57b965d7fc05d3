package com.ralsaren.nativeplayer

import android.app.Application

/**
 * Installs RalsaRenTls with the application as soon as the process starts.
 */
class RalsaRenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        RalsaRenTls.install(this)
    }
}
