/*
 * Hosts the Flutter UI, registers the app's native plugins on the engine and forwards launch data
 * from intents. On create it stores the intent, hands any Firebase dynamic link data to
 * SharedPreferencesUtil and opens a screen for notification extras. onNewIntent repeats the intent
 * handling for intents delivered to the running activity. getLaunchIntent hands the stored intent
 * out once.
 */
package me.vellafen.android

import android.content.Intent
import android.os.Bundle
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import me.vellafen.adapters.gateways.fcm.MyFirebaseMessagingService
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
import me.vellafen.util.SharedPreferencesUtil
import timber.log.Timber

class MainActivity : FlutterActivity() {
    /**
     * Holds the last received intent until getLaunchIntent reads it, and is null after that read.
     */
    private var launchIntent: Intent? = null

    private fun registerPluginsWith(flutterEngine: FlutterEngine) {
        val plugins = arrayOf<FlutterPlugin>(
            AppEventPlugin(),
            ImageDownloadPlugin(),
            AppReviewPlugin(),
            ImagePickerPlugin(),
            FacebookPlugin(),
            LinePlugin(),
            TwitterPlugin(),
            GooglePlugin(),
            WebViewPlugin(),
            PushNotificationPlugin(),
            AppleSignInPlugin(),
            AdManagerPlugin(),
        )
        for (plugin in plugins) {
            flutterEngine.plugins.add(plugin)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchIntent = intent

        // The listeners are scoped to this activity, so results that arrive after it stops are not
        // delivered.
        FirebaseDynamicLinks.getInstance().getDynamicLink(launchIntent!!)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                SharedPreferencesUtil.insertDynamicLinkData(this, pendingDynamicLinkData)
            }
            .addOnFailureListener(this) { e -> Timber.w(e) }

        handleNotificationMessage()
    }

    public override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        registerPluginsWith(flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must run before handleNotificationMessage, which reads intent rather than the
        // parameter.
        this.setIntent(intent)
        launchIntent = intent

        handleNotificationMessage()
    }

    /**
     * Returns the stored intent and clears it, so a second call returns null until a new intent
     * arrives.
     */
    fun getLaunchIntent(): Intent? {
        val intent = launchIntent
        launchIntent = null
        return intent
    }

    /**
     * 通知からアプリにIntentした場合
     */
    private fun handleNotificationMessage() {
        // Only intents with extras are examined. The four notification fields are passed on as
        // read, and a screen starts only when newIntent returns an intent.
        intent.extras?.let {
            val next = MyFirebaseMessagingService.newIntent(
                this,
                it.getString(MyFirebaseMessagingService.DATA_KEY_NOTE_ID),
                it.getString(MyFirebaseMessagingService.DATA_KEY_TAG),
                it.getString(MyFirebaseMessagingService.DATA_KEY_LINK),
                it.getString(MyFirebaseMessagingService.DATA_KEY_TREND_TAB),
            )

            if (next != null) {
                startActivity(next)
            }
        }
    }
}
