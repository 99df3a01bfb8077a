/*
 * Tests start-up and the app's logging path. Events are sent by Puree ActionLog and by app_event
 * channel calls, then checked in the Firebase Analytics and Crashlytics instances and in the
 * Facebook SDK's debug log. start counts the Firebase events and Crashlytics exceptions already
 * recorded before it builds MainActivity. firebase() and the error checks therefore see only what
 * was added from that point on. facebook() advances the main looper by 60 s so buffered events are
 * flushed, then parses the SDK's "Created app event" log lines back into JSON.
 */
package me.vellafen.logger

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.cookpad.puree.Puree
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.five_corp.ad.FiveAd
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.vellafen.android.MainActivity
import me.vellafen.android.call
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.time.Duration
import java.util.concurrent.Executors

/** Start-up and the logs the app sends: Firebase gets each at once, Facebook (the real SDK) after a flush. */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * These getters are read again on every access instead of being cached.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val analytics get() = FirebaseAnalytics.getInstance(app)
    private val crashlytics get() = FirebaseCrashlytics.getInstance()
    /**
     * Baseline counts, so that events recorded before this test started are skipped.
     */
    private var seen = 0
    private var seenErrors = 0
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Debug mode with APP_EVENTS logging makes the SDK log each event it creates under
        // FacebookSDK.AppEvents, which is what facebook() parses.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // The baseline is taken before MainActivity starts, so events logged during activity
        // start-up count as new.
        seen = analytics.loggedEvents.size
        seenErrors = crashlytics.recordedExceptions.size
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Converts each logged event into a name-to-bundle pair after the baseline.
     */
    private fun firebase() = analytics.loggedEvents.drop(seen).map { it.first to it.second }

    /** Lets FacebookOutput's buffer flush, then reads the events the Facebook SDK created. */
    private fun facebook(): List<JSONObject> {
        // Advances virtual time on the main looper by 60 s. DOT_MATCHES_ALL lets the JSON span
        // several lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        return ShadowLog.getLogsForTag("FacebookSDK.AppEvents").mapNotNull {
            Regex("Created app event '(.*)'", RegexOption.DOT_MATCHES_ALL).find(it.msg)?.let { m -> JSONObject(m.groupValues[1]) }
        }
    }

    /** The advertising id comes in on its own thread at start-up, so the other tests leave it out. */
    private fun Bundle.strings() = (keySet() - "idfa").associateWith { getString(it) }

    @Test
    fun startUpPreparesLoggingAdsAndNotifications() {
        app.onCreate() // a second start in the same process leaves FiveAd initialized once
        assertTrue(FiveAd.isInitialized())
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("default"))
        Timber.i("quiet")
        Timber.w("loud")
        // Only the warning reaches a log tag starting with "vellafen.". The info message is
        // dropped.
        assertEquals(setOf("loud" to Log.WARN), ShadowLog.getLogs().filter { it.tag.startsWith("vellafen.") }.map { it.msg to it.type }.toSet())
        // The event is checked right after Puree.send, with no looper idling, so it must reach
        // Firebase synchronously.
        Puree.send(ActionLog("note_publish", null))
        assertEquals(listOf("note_publish"), firebase().map { it.first })
    }

    @Test
    fun startUpKeepsTheDeviceAdvertisingIdForActionLogs() {
        // The id is fetched on a separate thread, because AdvertisingIdClient refuses to run on
        // the main thread. The test then waits up to 100 × 10 ms for ActionLog.googleAdId to match
        // it.
        val id = Executors.newSingleThreadExecutor().submit<String> { AdvertisingIdClient.getAdvertisingIdInfo(app).id }.get()
        repeat(100) { if (ActionLog.googleAdId != id) Thread.sleep(10) }
        assertEquals(id, activity.call("app_event", "getAdvertisingIdentifier").value)
        activity.call("app_event", "action", arrayListOf("note_read", hashMapOf("note_id" to 5)))
        // The first Firebase event after the baseline must carry the id under idfa.
        assertEquals(id, analytics.loggedEvents.drop(seen).first().second!!.getString("idfa"))
    }

    @Test
    fun actionReachesBothOutputsAndMarksTheScreen() {
        val args = hashMapOf("note_id" to 5, "user_id" to 7, "screen_name" to "top", "car_id" to "c1")
        assertTrue(activity.call("app_event", "action", arrayListOf("note_read", args)).answered)
        // One action yields two Firebase events: the action itself, then a screen event named
        // after screen_name with a null bundle.
        val (read, screen) = firebase()
        assertEquals("note_read", read.first)
        // Numbers arrive as strings, so 5 becomes "5". The time key is removed because its value
        // varies.
        assertEquals(mapOf("action" to "note_read", "note_id" to "5", "user_id" to "7", "screen_name" to "top", "car_id" to "c1"), read.second!!.strings() - "time")
        assertEquals("top" to null, screen)
        assertEquals("top", crashlytics.customKeys["screen"])
        val fb = facebook()
        // Facebook receives fb_mobile_content_view before note_read. That first event uses car_id
        // as fb_content_id and product_group as the type.
        assertEquals(listOf("fb_mobile_content_view", "note_read"), fb.map { it.getString("_eventName") })
        assertEquals(listOf("c1", "product_group", "5"), listOf("fb_content_id", "fb_content_type", "note_id").map { fb[0].getString(it) })
    }

    @Test
    fun setUserIdReachesEveryServiceOnlyForAPositiveNumber() {
        // 42 is an Int and 5_000_000_000L is beyond the Int range. The three services store the
        // string form, while ActionLog.currentUserId stores the Long.
        for (arg in listOf<Any>(42, 5_000_000_000L)) {
            activity.call("app_event", "setUserId", arg)
            repeat(50) { if (AppEventsLogger.getUserID() != "$arg") Thread.sleep(20) } // the SDK stores it on its own thread
            assertEquals(List(3) { "$arg" } + arg.toString().toLong(),
                listOf(analytics.userId, AppEventsLogger.getUserID(), crashlytics.userId, ActionLog.currentUserId))
        }
        // Neither 0 nor the string "7" replaces the stored id, so every value stays at 5000000000.
        activity.call("app_event", "setUserId", 0)
        activity.call("app_event", "setUserId", "7")
        assertEquals(listOf("5000000000", "5000000000", 5_000_000_000L), listOf(analytics.userId, crashlytics.userId, ActionLog.currentUserId))
    }

    @Test
    fun crashlyticsRecordsTheDartTraceSkippingIncompleteFrames() {
        // Builds one Dart frame. A frame with a null line is left out of the recorded trace.
        fun frame(klass: String, line: Int?) = hashMapOf("class" to klass, "method" to "build", "library" to "main.dart", "line" to line)
        activity.call("app_event", "crashlytics", hashMapOf("message" to "boom", "trace" to listOf(frame("A", 3), frame("B", null), frame("C", 9))))
        // A non-map argument records nothing, which is why single() finds exactly one exception.
        activity.call("app_event", "crashlytics", "not a map")
        val e = crashlytics.recordedExceptions.drop(seenErrors).single()
        assertEquals("boom", e.message)
        // Each frame becomes a StackTraceElement, whose toString gives class.method(file:line).
        assertEquals(listOf("A.build(main.dart:3)", "C.build(main.dart:9)"), e.stackTrace.map { it.toString() })
    }

    @Test
    fun shareMethodsLogTheirNote() {
        // Each channel's share logs note_share_<channel>. The last call has no noteId, so its
        // event still exists but its note_id is null.
        for (channel in listOf("line", "twitter", "facebook"))
            assertTrue(activity.call(channel, "share", hashMapOf("url" to "https://example.com/n/3", "noteId" to 3)).answered)
        activity.call("line", "share", hashMapOf("url" to "https://example.com/"))
        val names = listOf("note_share_line", "note_share_twitter", "note_share_facebook", "note_share_line")
        assertEquals(names, firebase().map { it.first })
        assertEquals(listOf("3", "3", "3", null), firebase().map { it.second!!.getString("note_id") })
        assertEquals(names, facebook().map { it.getString("_eventName") })
    }

    @Test
    fun actionLogMapsFieldsFallsBackAndDropsOtherTypes() {
        ActionLog.currentUserId = 9
        // Traced values: user_id 0 falls back to currentUserId 9, the Long 4 becomes "4", the
        // Double 3.9 becomes "3", 42 becomes "42" and true becomes "true". The keys step,
        // screen_name (""), list and gone, and the non-string keys 1 and 2, do not appear, while
        // time keeps "later".
        Puree.send(ActionLog("a", hashMapOf("user_id" to 0, "target_user_id" to 4L, "note_id" to 3.9, "step" to "5", "screen_name" to "",
            "service" to 42, "time" to "later", "flag" to true, "list" to listOf(1), "gone" to null, 1 to "x", 2 to null)))
        // An action entry replaces the log's name, so the event is "c". A negative note_id is
        // dropped.
        Puree.send(ActionLog("b", hashMapOf("note_id" to -1, "action" to "c")))
        val (a, c) = firebase()
        assertEquals("a" to mapOf("action" to "a", "time" to "later", "user_id" to "9", "target_user_id" to "4", "note_id" to "3", "service" to "42", "flag" to "true"),
            a.first to a.second!!.strings())
        assertEquals("c" to mapOf("action" to "c"), c.first to c.second!!.strings() - "time")
    }

    @Test
    fun outputsRenameAndAddStandardEvents() {
        for (name in listOf("user_signup", "screen_view", "follow_add", "mycar_add"))
            Puree.send(ActionLog(name, hashMapOf("car_id" to "c9", "type" to "t")))
        // Firebase renames user_signup to sign_up and screen_view to screen_view_gtm. sign_up also
        // loses the type parameter.
        assertEquals(listOf("sign_up", "screen_view_gtm", "follow_add", "mycar_add"), firebase().map { it.first })
        assertNull(firebase()[0].second!!.getString("type"))
        val fb = facebook()
        // Facebook keeps the original names. It adds fb_mobile_add_to_cart after follow_add and
        // fb_mobile_purchase after mycar_add.
        assertEquals(listOf("user_signup", "screen_view", "fb_mobile_add_to_cart", "follow_add", "fb_mobile_purchase", "mycar_add"),
            fb.map { it.getString("_eventName") })
        assertEquals(listOf("c9", "product_group"), listOf("fb_content_id", "fb_content_type").map { fb[2].getString(it) })
        // The purchase event has currency JPY, a value of 0 and car_id as its content id.
        assertEquals(listOf("JPY", 0.0, "c9"), listOf(fb[4].get("fb_currency"), fb[4].getDouble("_valueToSum"), fb[4].get("fb_content_id")))
    }
}
