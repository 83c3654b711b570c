/*
 * Holds push state shared by the messaging service and the open activity: a listener slot that
 * deliver feeds, and a token kept in private shared preferences. The service saves tokens and
 * passes message payloads to deliver, while the activity registers itself through setOnMessage and
 * reads the saved token when it needs one.
 */
package com.fenlenix.automann

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

// Push state shared by PushService (Firebase) and MainActivity (the web app)
object Push {

    private const val PREFS = "push"
    private const val TOKEN = "token"

    /**
     * Volatile so a listener set or cleared on one thread is seen by the thread that delivers
     * messages.
     */
    @Volatile
    private var onMessage: ((String) -> Unit)? = null

    // The channel Firebase names as its default in the manifest
    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, so older versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            context.getString(R.string.push_channel_id),
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun setOnMessage(listener: ((String) -> Unit)?) {
        onMessage = listener
    }

    // Hands a received message to the open activity, if there is one
    fun deliver(payload: String) {
        // Drops the payload when no listener is set.
        onMessage?.invoke(payload)
    }

    /**
     * Gives an empty string, never null, when no token has been saved.
     */
    fun savedToken(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "") ?: ""

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
    }
}
