/*
 * Checks how the app's FCM messaging service turns incoming messages into notifications and picks
 * tap targets, and how a new token reaches Dart. A loopback HTTP server serves one small PNG so
 * that image URLs in messages can be fetched for real. Each notification test clears the
 * notification manager, starts the service with a MESSAGING_EVENT intent, then waits on the main
 * looper until exactly one notification has been posted. Since image fetching and token work
 * finish off the main thread, every wait goes through idleUntil rather than a single idle.
 */
package me.vellafen.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import com.sun.net.httpserver.HttpServer
import me.vellafen.adapters.gateways.fcm.MyFirebaseMessagingService
import me.vellafen.adapters.gateways.fcm.MyFirebaseMessagingService.Companion.newIntent
import me.vellafen.android.MainActivity
import me.vellafen.android.call
import me.vellafen.webview.WebviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/**
 * Runs only the tasks already queued on the main looper; anything posted later by another thread
 * needs another call.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds (work from other threads lands there). */
fun idleUntil(done: () -> Boolean) {
    // The ten-second deadline ends the wait without failing, so a timeout shows up as the caller's
    // next assertion failing, for example single() throwing on an empty list.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        idle()
        // Gives background threads real time to post their results before the next idle pass.
        Thread.sleep(10)
    }
}

/** FCM hands a message or a new token to the app's service. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An 8 by 8 RGB image encoded once per test instance; the server sends these bytes as the
     * image body.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default; JUnit
     * builds a new instance, and so a new server, for each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val ok = ex.requestURI.path == "/img.png"
            // A length of -1 sends the 404 with no body; the 200 carries the exact PNG length.
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) png.size.toLong() else -1)
            if (ok) ex.responseBody.write(png)
            ex.close()
        }
        start()
    }
    /**
     * Read after start() so the URL holds the port the system actually bound.
     */
    private val img = "http://127.0.0.1:${server.address.port}/img.png"

    @After fun stop() = server.stop(0)

    /**
     * Creates the service with the given intent and delivers it once through onStartCommand, with
     * flags 0 and start id 1.
     */
    private fun start(intent: Intent) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

    private fun receive(vararg extras: Pair<String, String>): Notification {
        // Cancels every earlier notification first, so single() below sees only the one this
        // message posts.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java)!!.apply { cancelAll() })
        start(Intent("com.google.firebase.MESSAGING_EVENT").putExtras(bundleOf(*extras)))
        idleUntil { manager.allNotifications.isNotEmpty() }
        // Fails if the message posted no notification or more than one.
        return manager.allNotifications.single()
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun messagePostsNotificationWithBigPictureLargeIconAndTapTarget() {
        // The gcm.notification keys form the notification payload; note_id and the image URLs are
        // data keys.
        val n = receive(
            "gcm.notification.title" to "Hello", "gcm.notification.body" to "World",
            "note_id" to "7", "big_image_url" to img, "image_url" to img,
        )
        assertEquals("default", n.channelId)
        assertEquals("Hello", n.text(Notification.EXTRA_TITLE))
        assertEquals("World", n.text(Notification.EXTRA_TEXT))
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE))
        assertNotNull(n.getLargeIcon())
        assertEquals("vellafen://note/7", shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test
    fun dataOverridesPayloadAndFailedBigImageGivesBigText() {
        // The data title D should win over the payload title N; the big image URL gets a 404, so
        // the body falls back to big text, while the payload image still supplies the large icon.
        val n = receive(
            "gcm.notification.title" to "N", "gcm.notification.body" to "body", "gcm.notification.image" to img,
            "title" to "D", "big_image_url" to "$img.missing",
        )
        assertEquals("D", n.text(Notification.EXTRA_TITLE))
        assertEquals("body", n.text(Notification.EXTRA_BIG_TEXT))
        assertNotNull(n.getLargeIcon())
        // With no note, tag or link the tap opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun twoLineBodyWithoutTitleSplits() {
        fun titleAndText(vararg e: Pair<String, String>) = receive(*e).let { it.text(Notification.EXTRA_TITLE) to it.text(Notification.EXTRA_TEXT) }
        // Without a title, a body of exactly two lines splits into title and text; the trailing
        // newline does not count as a third line.
        assertEquals("Sale" to "Today only", titleAndText("body" to "Sale\nToday only\n"))
        // A blank middle line makes three lines, so nothing splits and the whole body stays as
        // text.
        assertEquals(null to "A\n\nB", titleAndText("body" to "A\n\nB"))
        assertEquals("T" to "x\ny", titleAndText("title" to "T", "body" to "x\ny"))
    }

    @Test
    fun newIntentTakesNoteThenTagThenLinkThenTrendTab() {
        fun target(note: String?, tag: String?, link: String?, trend: String?) = newIntent(app, note, tag, link, trend)
        assertEquals("vellafen://note/1", target("1", "t", "https://l/", "x")!!.dataString)
        // A blank note counts as absent, so the tag decides.
        assertEquals("vellafen://tag/t", target(" ", "t", "https://l/", "x")!!.dataString)
        target(null, "", "https://l/", "x")!!.let {
            assertEquals(WebviewActivity::class.java.name, it.component?.className)
            assertEquals("https://l/", it.dataString)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, it.flags)
        }
        // A trend of "" still gives the trend tab once note, tag and link are all blank or null.
        assertEquals("vellafen://trend_tab", target(null, null, "", "")!!.dataString)
        // With every argument null or blank there is no intent at all.
        assertNull(target("", " ", null, null))
    }

    @Test
    fun newTokenReachesDartAndGetFirebaseTokenAnswersIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = activity.call("push_notification", "getFirebaseToken")
        idleUntil { reply.answered }
        val token = reply.value as String
        // Fetching the token starts the messaging service; this pulls started services until that
        // one appears, throwing if none does, and runs it so the new token is handled.
        start(generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == MyFirebaseMessagingService::class.java.name })
        val toDart = activity.flutterEngine.dartExecutor.getCallsToDart("app_event")
        idleUntil { toDart.isNotEmpty() }
        // Comparing as a set collapses repeated identical calls, so this checks that
        // sendDeviceToken with the token is the only kind of call made on app_event.
        assertEquals(setOf("AppService.sendDeviceToken" to token), toDart.map { it.method to it.arguments }.toSet())
        assertEquals(token, activity.call("push_notification", "getFirebaseToken").also { idleUntil { it.answered } }.value)
    }
}
