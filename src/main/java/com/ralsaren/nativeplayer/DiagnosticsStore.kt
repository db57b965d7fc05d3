/*
 * Keeps a rolling log of service events and one status snapshot in private shared preferences, and
 * joins both into one text block. event appends a timestamped line, snapshot overwrites the single
 * text, read adds fallback text for whichever is absent, and clear erases both.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosticsStore {
    private const val PREFS = "native_diagnostics"
    private const val KEY_SNAPSHOT = "snapshot"
    private const val KEY_EVENTS = "events"
    private const val MAX_EVENTS = 80

    /**
     * Synchronized so that two concurrent appends cannot both read the same old log and lose a
     * line. apply updates the in-memory value before writing to disk.
     */
    @Synchronized
    fun event(context: Context, message: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        // Blank lines are dropped before appending. With 80 lines stored, adding one and keeping
        // the last 80 discards the oldest.
        val next = (prefs.getString(KEY_EVENTS, "").orEmpty()
            .lineSequence()
            .filter { it.isNotBlank() }
            .toList() + "$stamp · $message")
            .takeLast(MAX_EVENTS)
            .joinToString("\n")
        prefs.edit().putString(KEY_EVENTS, next).apply()
    }

    fun snapshot(context: Context, text: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SNAPSHOT, text).apply()
    }

    fun read(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return buildString {
            appendLine(prefs.getString(KEY_SNAPSHOT, "No service snapshot yet.").orEmpty())
            appendLine()
            appendLine("Recent service events")
            append(prefs.getString(KEY_EVENTS, "No service events yet.").orEmpty())
        }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}
