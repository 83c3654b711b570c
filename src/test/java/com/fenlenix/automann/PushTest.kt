/*
 * Tests push handling end to end. The notification channel exists after start, and a message given
 * to PushService reaches the page through Push. A tapped notification's extras are queued once for
 * the page at launch, or sent straight in when the activity is already open. Tokens and the
 * notification permission are reported through __onPushEvent.
 */
package com.fenlenix.automann

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /**
     * A service instance built by Robolectric, whose calls reach the same Push object the activity
     * listens on.
     */
    private fun service() = Robolectric.buildService(PushService::class.java).create().get()

    /**
     * Extras as a tapped notification would carry them, where params is itself JSON text.
     */
    private fun tapped() = Intent(Intent.ACTION_MAIN)
        .putExtra("view", "orders").putExtra("params", "{\"id\":7}").putExtra("notification_id", "n1")

    @Test
    fun aMessageReceivedWhileOpenReachesThePage() {
        start()
        val channel = activity.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(activity.getString(R.string.push_channel_id))
        assertNotNull(channel)

        service().onMessageReceived(RemoteMessage.Builder("to").addData("view", "orders").build())
        val script = awaitScript("__onPushEvent(\"message\"")
        // JSONObject.quote, because the payload arrives as a quoted string argument, not as a raw
        // object.
        assertTrue(script, script.contains(JSONObject.quote("{\"view\":\"orders\"}")))
    }

    @Test
    fun aTappedNotificationReachesThePageOnceAtStartAndWhenAlreadyOpen() {
        start(tapped())
        val payload = JSONObject(bridge.consumePendingPush())
        assertEquals("orders", payload.getString("view"))
        assertEquals("{\"id\":7}", payload.getString("params"))
        assertEquals("n1", payload.getString("notification_id"))
        // A second read is empty, so the pending push is handed out once only.
        assertEquals("", bridge.consumePendingPush())

        controller.newIntent(tapped())
        // When the activity is already open, the payload arrives as an escaped string argument
        // instead of being queued.
        assertTrue(awaitScript("__openFromPush(").contains("\\\"view\\\":\\\"orders\\\""))
        assertEquals("", bridge.consumePendingPush())
    }

    @Test
    fun requestPushTokenGivesTheSavedTokenAndAnErrorWithoutOne() {
        start()
        bridge.requestPushToken()
        // No token has been saved yet, so the page gets an error.
        awaitScript("__onPushEvent(\"error\"")

        // The service saves the token, and the next request reads it back.
        service().onNewToken("token-1")
        bridge.requestPushToken()
        awaitScript("__onPushEvent(\"token\", \"token-1\")")
    }

    @Test
    fun notificationPermissionIsAskedForAndReported() {
        start()
        bridge.requestNotificationPermission()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        answerPermission(false)
        awaitScript("__onPushEvent(\"permission\", \"denied\")")

        // After the grant, asking again reports granted without a new prompt.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        bridge.requestNotificationPermission()
        awaitScript("__onPushEvent(\"permission\", \"granted\")")
        assertTrue(bridge.notificationsAllowed())

        // Settings are opened for this package's notifications.
        bridge.openNotificationSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
