/*
 * Checks that application creation left FiveAd initialized and a default notification channel in
 * place. It then builds MainActivity and requires each listed plugin class to be registered on the
 * activity's Flutter engine. Each plugin with a channel gets a call through the call helper and
 * must answer. Most get an unknown method name and must reply notImplemented. The webview channel
 * gets a real launch, whose started activity is checked and then cancelled.
 */
package me.vellafen.android

import android.app.Activity
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.five_corp.ad.FiveAd
import io.flutter.embedding.engine.plugins.FlutterPlugin
import me.vellafen.plugins.AppEventPlugin
import me.vellafen.plugins.AppReviewPlugin
import me.vellafen.plugins.AppleSignInPlugin
import me.vellafen.plugins.FacebookPlugin
import me.vellafen.plugins.GooglePlugin
import me.vellafen.plugins.ImageDownloadPlugin
import me.vellafen.plugins.ImagePickerPlugin
import me.vellafen.plugins.LinePlugin
import me.vellafen.plugins.PushNotificationPlugin
import me.vellafen.plugins.TwitterPlugin
import me.vellafen.plugins.WebViewPlugin
import me.vellafen.plugins.ad.AdManagerPlugin
import me.vellafen.webview.WebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: MyApplication.onCreate, then MainActivity with all twelve plugins attached. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndEveryPluginAnswersOnItsChannel() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // With the Test-prefixed application that Robolectric substitutes, the superclass printed
        // here is MyApplication.
        println("started ${app.javaClass.superclass.simpleName}")
        assertTrue(FiveAd.isInitialized())
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("default"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.javaClass.simpleName}")
        val plugins = listOf(
            AppEventPlugin::class.java to "app_event", ImageDownloadPlugin::class.java to "image_download",
            AppReviewPlugin::class.java to "app_review", ImagePickerPlugin::class.java to "image_picker",
            FacebookPlugin::class.java to "facebook", LinePlugin::class.java to "line",
            TwitterPlugin::class.java to "twitter", GooglePlugin::class.java to "google",
            PushNotificationPlugin::class.java to "push_notification", AppleSignInPlugin::class.java to "apple_sign_in",
            WebViewPlugin::class.java to "webview", AdManagerPlugin::class.java to null,
        )
        for ((plugin, channel) in plugins) {
            // get returns null for a plugin class the engine never added.
            assertNotNull(activity.flutterEngine.plugins.get(plugin as Class<out FlutterPlugin>))
            val reply = when (channel) {
                null -> null
                "webview" -> activity.call(channel, "launch", mapOf("url" to "https://example.com/")).also {
                    // The launch call must have started WebviewActivity for a result; a cancelled
                    // result is then delivered to the activity before the reply is checked below.
                    val started = shadowOf(activity).nextStartedActivityForResult
                    assertEquals(WebviewActivity::class.java.name, started.intent.component?.className)
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
                }
                else -> activity.call(channel, "no_such_method").also { assertTrue(it.notImplemented) }
            }
            // The plugin without a channel gives a null reply and is skipped. The channel name
            // serves as the assertion message, so a failure shows which channel stayed silent.
            reply?.let { assertTrue(channel, it.answered) }
            println("attached ${plugin.simpleName}" + (channel?.let { " on channel $it" } ?: ""))
        }
    }
}
