/*
 * Drives the push_notification method channel on a live MainActivity and checks what each method
 * does to the platform. Opening notification settings starts the app's settings screen for a
 * result and answers only when that result comes back. The user-property methods are checked
 * through the last FirebaseAnalytics log line, the enabled check through the notification manager
 * and the "default" channel, and the guest topic through the topic set stored in shared
 * preferences.
 */
package me.vellafen.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import me.vellafen.android.MainActivity
import me.vellafen.android.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The `push_notification` channel. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh MainActivity per test, fully set up, so the plugin is registered on its engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Returns the Reply of a channel call; a reply may stay unanswered until later activity events
     * arrive.
     */
    private fun call(method: String, args: Any? = null) = activity.call("push_notification", method, args)

    @Test
    fun notificationSettingOpensAndAnswersOnReturn() {
        val reply = call("openAndroidNotificationSetting")
        // The plugin starts settings for a result, so the started activity is taken from the
        // for-result queue.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.intent.action)
        assertEquals(app.packageName, started.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Nothing answers while the settings screen is still open.
        assertFalse(reply.answered)
        // The settings screen sets no result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue(reply.answered)
    }

    @Test
    fun userPropertiesAreTrueOrFalse() {
        // Each property call writes a log line under the FirebaseAnalytics tag, and the newest
        // line holds the value just set.
        fun property(method: String, args: Any? = null) =
            call(method, args).let { ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg }
        assertEquals("user property enabled_notification=true", property("setUserPropertyEnabledNotification"))
        // Disabling app notifications turns enabled_notification false on the next call.
        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals("user property enabled_notification=false", property("setUserPropertyEnabledNotification"))
        assertEquals("user property business_notification=true",
            property("setUserPropertyEnabledBusinessNotification", mapOf("enabledBusinessNotification" to true)))
        // Without the enabledBusinessNotification argument the property is set to false.
        assertEquals("user property business_notification=false", property("setUserPropertyEnabledBusinessNotification"))
    }

    @Test
    fun enabledAndroidNotificationNeedsNotificationsAndTheDefaultChannel() {
        assertEquals(true, call("enabledAndroidNotification").value)
        // A "default" channel at IMPORTANCE_NONE makes the answer false even while app
        // notifications are on.
        notifications.getNotificationChannel("default").importance = NotificationManager.IMPORTANCE_NONE
        assertEquals(false, call("enabledAndroidNotification").value)
        notifications.getNotificationChannel("default").importance = NotificationManager.IMPORTANCE_DEFAULT
        // The channel is restored first, so this false comes only from app notifications being
        // disabled.
        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals(false, call("enabledAndroidNotification").value)
    }

    @Test
    fun guestTopicIsSubscribedAndUnsubscribed() {
        // The subscribed topics are read back from the string set "topics" in this preferences
        // file.
        val prefs = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        assertTrue(call("subscribeGuestTopic").answered)
        assertEquals(setOf("guest"), prefs.getStringSet("topics", null))
        assertTrue(call("unsubscribeGuestTopic").answered)
        // Unsubscribing leaves an empty set in place rather than removing the key.
        assertEquals(emptySet<String>(), prefs.getStringSet("topics", null))
    }
}
