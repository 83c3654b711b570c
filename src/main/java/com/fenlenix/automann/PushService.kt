/*
 * Passes messaging callbacks on to Push: each new token is saved, and each incoming message
 * becomes one JSON string for deliver.
 */
package com.fenlenix.automann

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

// Receives Firebase's tokens and the messages that arrive while the app runs
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.saveToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data keys become top-level fields, and a notification part adds title and body,
        // replacing any data keys with those names.
        val payload = JSONObject(message.data as Map<*, *>)
        message.notification?.let {
            payload.put("title", it.title)
            payload.put("body", it.body)
        }
        Push.deliver(payload.toString())
    }
}
