/*
 * Bridges a Flutter method channel to native Android services: analytics and crash reporting, URL
 * opening, screen flags and orientation, a text-editing screen and share-link creation. Dart calls
 * arrive in onMethodCall, which needs an attached Activity. The Flutter lifecycle callbacks set
 * and clear that activity and register the channel handler. The text-edit call spans two methods:
 * handleTextEdit starts an activity and parks the channel result, and onActivityResult later
 * completes it. In the other direction, onReceive forwards push-token broadcasts to Dart over the
 * same channel, which is held in a companion field shared by all instances.
 */
package me.vellafen.plugins

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cookpad.puree.Puree
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import me.vellafen.adapters.gateways.fcm.MyFirebaseMessagingService
import me.vellafen.android.MainActivity
import me.vellafen.android.R
import me.vellafen.android.TextEditActivity
import me.vellafen.logger.ActionLog
import me.vellafen.util.SharedPreferencesUtil

import timber.log.Timber

class AppEventPlugin : BroadcastReceiver(), MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware {
    /**
     * Set while an Activity is attached and cleared on detach; while it is null, onMethodCall
     * answers every call with null.
     */
    private var currentActivity: Activity? = null
    /**
     * Pending Dart result of a text_edit call, kept between startActivityForResult and
     * onActivityResult; at most one is held at a time.
     */
    private var textEditResult: MethodChannel.Result? = null

    /**
     * Created on first use with the current activity; every use sits in onMethodCall after the
     * activity null check, so the activity is set by then.
     */
    @Suppress("SpellCheckingInspection")
    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(currentActivity!!)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = currentActivity
        // Without an activity, even unknown or stub methods reply null rather than notImplemented;
        // for example, getRemoteNotificationsEnabled gives null instead of true.
        if (activity == null) {
            result.success(null)
            return
        }

        // Several names, such as registerForRemoteNotifications and the keychain calls, only
        // return fixed values without doing any work.
        when (call.method) {
            "openUrl" -> {
                // The whole argument is taken as the URL string, not a named field.
                val urlString = PluginUtils.argString(call.arguments, null)
                var success = false
                // success stays false for an empty URL or when startActivity throws, such as when
                // no app can handle the Uri.
                if (!urlString.isNullOrEmpty()) {
                    try {
                        val uri = Uri.parse(urlString)
                        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        success = true
                    } catch (e: Exception) {
                        Timber.w(e)
                    }
                }
                result.success(success)
            }
            "text_edit" -> handleTextEdit(call, result)
            "action" -> {
                val args = call.arguments
                // Expects a list [actionName, data], where data is optional; any other argument
                // shape is ignored silently.
                if (args is ArrayList<*>) {
                    val size = args.size
                    if (size >= 1) {
                        val data = if (size >= 2) args[1] else null
                        val logAction = ActionLog(args[0], data)
                        Puree.send(logAction)
                        val screen = logAction.screenName
                        if (!TextUtils.isEmpty(screen)) {
                            FirebaseCrashlytics.getInstance().setCustomKey("screen", screen)
                            // Only a Bundle is passed as event parameters; any other data type is
                            // dropped and the event is logged without parameters.
                            firebaseAnalytics.logEvent(screen, data as? Bundle)
                        }
                    }
                }
                result.success(null)
            }
            "keep_screen" -> {
                // Only an explicit true keeps the screen on; false, a missing flag or a
                // non-Boolean clears the flag.
                if (call.argument<Boolean>("flag") == true) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(null)
            }
            "set_orientation" -> {
                // Unknown or missing values leave the orientation as it was but still report
                // success.
                when (PluginUtils.argString(call, "orientation", "")) {
                    "portrait" -> {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    "landscape" -> {
                        // landscape maps to the sensor-driven mode, which lets the device rotate
                        // freely rather than locking to landscape.
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    }
                    "reset" -> {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
                result.success(null)
            }
            "registerForRemoteNotifications" -> result.success(null)
            "getRemoteNotificationsEnabled" -> result.success(true)
            "install_link" ->
                result.success(SharedPreferencesUtil.getDynamicLinkData(activity))
            "getLaunchUri" -> {
                // Only MainActivity exposes a launch intent; any other host activity gives null.
                result.success(
                    if (activity is MainActivity)
                        activity.getLaunchIntent()?.dataString
                    else
                        null
                )
            }
            "setUserId" -> {
                val userId: Long
                // Accepts Int or Long, since small numbers may arrive as Int; for example, 42
                // becomes 42L and then the string 42. Anything else maps to 0 and is ignored
                // below.
                when (val v = call.arguments) {
                    is Long -> userId = v
                    is Int -> userId = v.toLong()
                    else -> userId = 0L
                }
                // Zero or negative ids leave every user-id sink unchanged, so this call cannot
                // clear an id set earlier.
                if (userId > 0) {
                    val sUserId = userId.toString()
                    firebaseAnalytics.setUserId(sUserId)
                    AppEventsLogger.setUserID(sUserId)
                    FirebaseCrashlytics.getInstance().setUserId(sUserId)
                    ActionLog.currentUserId = userId
                }
                result.success(null)
            }
            "getAdvertisingIdentifier" -> {
                result.success(ActionLog.googleAdId)
            }
            "crashlytics" -> {
                reportCrashlytics(call.arguments)
                result.success(null)
            }
            "invite_link" -> {
                // Missing parameters default to empty strings; an empty url makes
                // createDynamicLink answer null.
                val url = PluginUtils.argString(call, "url", "")
                val title = PluginUtils.argString(call, "title", "")
                val description = PluginUtils.argString(call, "description", "")
                val imageUrl = PluginUtils.argString(call, "image_url", "")
                createDynamicLink(url, title, description, imageUrl, result)
            }

        // getUserIdFromKeychain / setApiSessionToKeychain / getApiSessionFromKeychain / clearKeychain / getAccessTokenFromKeychain / setAccessTokenToKeychain
            "getUserIdFromKeychain" -> result.success(null)
            "setApiSessionToKeychain" -> result.success(null)
            "getApiSessionFromKeychain" -> result.success(null)
            "clearKeychain" -> result.success(null)
            "getAccessTokenFromKeychain" -> result.success(null)
            "setAccessTokenToKeychain" -> result.success(null)

            else -> result.notImplemented()
        }
    }

    private fun handleTextEdit(call: MethodCall, result: MethodChannel.Result) {
        // Any earlier text_edit still waiting is answered with null first, so its Dart caller is
        // not left hanging; only the newest request is tracked.
        textEditResult?.success(null)
        textEditResult = null

        val activity = currentActivity!!

        val intent = Intent(activity, TextEditActivity::class.java)
        try {
            intent.putExtra(TextEditActivity.INPUT_TEXT, PluginUtils.argString(call, "input_text", null))
            intent.putExtra(TextEditActivity.HINT_TEXT, PluginUtils.argString(call, "hint_text", null))
            intent.putExtra(TextEditActivity.TITLE_TEXT, PluginUtils.argString(call, "title_text", null))
            intent.putExtra(TextEditActivity.BUTTON_TEXT, PluginUtils.argString(call, "button_text", null))
            intent.putExtra(TextEditActivity.COMMENT_USER_URL, PluginUtils.argString(call, "comment_user_url", null))
            intent.putExtra(TextEditActivity.COMMENT_USER_TEXT, PluginUtils.argString(call, "comment_user_text", null))
            intent.putExtra(TextEditActivity.COMMENT_BODY_TEXT, PluginUtils.argString(call, "comment_body_text", null))

            // REQUEST_TEXT_EDIT lets onActivityResult pick out this activity's result; the Dart
            // result is stored only after the start succeeds.
            activity.startActivityForResult(intent, REQUEST_TEXT_EDIT)
            activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_stay)
            textEditResult = result
        } catch (e: Exception) {
            // On failure the pending slot stays empty, so a later onActivityResult for this code
            // does nothing.
            result.error("app_event", e.localizedMessage, null)
            Timber.e(e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_TEXT_EDIT) {
            // A cancelled edit or missing data returns null to Dart; otherwise the edited text
            // comes back under the same INPUT_TEXT key used for input.
            val userText = if (resultCode == Activity.RESULT_OK && data != null)
                data.getStringExtra(TextEditActivity.INPUT_TEXT)
            else
                null
            textEditResult?.success(userText)
            textEditResult = null
        }
        // Always false, so the result is not claimed and other listeners still see it.
        return false
    }

    private fun createDynamicLink(url: String, title: String, description: String, imageUrl: String, result: MethodChannel.Result) {
        // Answers null for an empty url without contacting the link service.
        if (TextUtils.isEmpty(url)) {
            result.success(null)
            return
        }

        // Each social preview field is set only when it is non-empty.
        val metaTagParams = DynamicLink.SocialMetaTagParameters.Builder()
        if (!TextUtils.isEmpty(title))
            metaTagParams.setTitle(title)
        if (!TextUtils.isEmpty(description))
            metaTagParams.setDescription(description)
        if (!TextUtils.isEmpty(imageUrl))
            metaTagParams.setImageUrl(Uri.parse(imageUrl))
        val dynamicLink =
                FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(url))
                    .setDomainUriPrefix("https://invite.example")
                    .setSocialMetaTagParameters(metaTagParams.build())
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder("me.vellafen.android").build())
                    .setIosParameters(DynamicLink.IosParameters.Builder("me.vellafen.ios").setAppStoreId("YOUR_APP_STORE_ID").build())
                    .setItunesConnectAnalyticsParameters(DynamicLink.ItunesConnectAnalyticsParameters.Builder().setCampaignToken("invite").setAffiliateToken("invite").setProviderToken("YOUR_PROVIDER_TOKEN").build())
                    .setGoogleAnalyticsParameters(DynamicLink.GoogleAnalyticsParameters.Builder().setSource("invite").build())
                    .buildDynamicLink()

        val dynamicLinkUri = dynamicLink.uri
        // In a second step, the long link built locally is sent to the link service to be
        // shortened. The channel result is answered later from the task listeners, once on success
        // or once on failure.
        val task = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(dynamicLinkUri)
            .buildShortDynamicLink()
        task.addOnSuccessListener {
                result.success(it.shortLink.toString())
            }
            .addOnFailureListener {
                result.error("firebase", it.toString(), null)
            }
    }

    private fun reportCrashlytics(arg: Any) {
        try {
            // A non-map argument throws here and is caught below, so nothing is reported.
            val args = arg as Map<*, *>

            val message = args["message"]
            // A non-string message drops the report; a null message is allowed and yields an
            // exception without a message.
            if (message != null && message !is String)
                return

            val ex = FlutterException(message as String?)
            val trace = args["trace"]
            // Without a trace list, the exception keeps the native stack captured when it was
            // constructed.
            if (trace is List<*>) {
                var stackTrace = emptyArray<StackTraceElement>()
                for (frame in trace) {
                    if (frame is Map<*, *>) {
                        // A frame missing any of the four keys, or holding a wrong type, is
                        // skipped; line must be an Int. For example, {class: A, method: b,
                        // library: c.dart, line: 12} becomes A.b(c.dart:12).
                        val klass = frame["class"] as? String ?: continue
                        val method = frame["method"] as? String ?: continue
                        val library = frame["library"] as? String ?: continue
                        val line = frame["line"] as? Int ?: continue

                        // The library value fills the file-name slot of the StackTraceElement.
                        stackTrace += StackTraceElement(klass, method, library, line)
                    }
                }

                // A list whose frames were all skipped still replaces the stack trace, leaving it
                // empty.
                ex.stackTrace = stackTrace
            }

            Timber.e(ex)
            FirebaseCrashlytics.getInstance().recordException(ex)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    // 以降はpluginの初期化・ライフサイクルメソッドです。

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            // Only the token action registered in registerActivity is handled; a broadcast without
            // a token value is ignored.
            if (MyFirebaseMessagingService.ACTION_TOKEN == action) {
                val token = intent.getStringExtra(MyFirebaseMessagingService.EXTRA_TOKEN)
                if (token != null) {
                    // Sends the new push token to Dart over the shared channel.
                    methodChannel.invokeMethod("AppService.sendDeviceToken", token)
                }
            }
        }
    }

    // private methods

    private fun registerWith(messenger: BinaryMessenger) {
        // Stores the channel in the companion field so that onReceive and onDetachedFromEngine can
        // reach it.
        methodChannel = MethodChannel(messenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    private fun registerActivity(binding: ActivityPluginBinding) {
        // Also runs on reattach after a configuration change, replacing the stored activity and
        // registering the receiver and result listener again.
        currentActivity = binding.activity
        binding.addActivityResultListener(this)

        val intentFilter = IntentFilter().apply {
            addAction(MyFirebaseMessagingService.ACTION_TOKEN)
        }
        // Registers with the application context, so the registration is not tied to this activity
        // instance. It is undone when the activity detaches.
        LocalBroadcastManager.getInstance(currentActivity?.applicationContext!!).registerReceiver(this, intentFilter)
    }

    private fun destroyCurrentActivity() {
        // Unregisters through the application context, matching registerActivity; after this,
        // onMethodCall replies null to every call.
        currentActivity?.let { LocalBroadcastManager.getInstance(it.applicationContext).unregisterReceiver(this) }
        currentActivity = null
    }

    // 以降はFlutterPlugin, ActivityAwareメソッドです。

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        registerWith(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only detaches the handler; the companion field keeps the channel object.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        registerActivity(binding)
    }

    override fun onDetachedFromActivity() {
        destroyCurrentActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        registerActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        destroyCurrentActivity()
    }

    /**
     * Carries Dart error messages and frames, so crash reports show them under their own exception
     * type.
     */
    class FlutterException(message: String?) : Exception(message)

    companion object {
        /**
         * Shared by every instance: the last plugin attached to an engine decides which channel
         * onReceive uses.
         */
        private lateinit var methodChannel: MethodChannel
        /**
         * Must match the channel name used on the Dart side.
         */
        const val CHANNEL = "app_event"
        /**
         * Request code matched in onActivityResult to tell text-edit results apart from other
         * activity results.
         */
        const val REQUEST_TEXT_EDIT = 97842
    }
}
