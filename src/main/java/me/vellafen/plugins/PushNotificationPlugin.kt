/*
 * Bridges a Flutter method channel named "push_notification" to Android notification settings,
 * Firebase Cloud Messaging token and topic calls, and Firebase Analytics user properties.
 * Attaching to the engine creates the channel and routes its calls to onMethodCall, while
 * attaching to an activity stores the host activity and registers the plugin as an activity-result
 * listener. Every call first needs an attached activity; without one it is answered with null.
 * Opening the notification settings parks the Result in a field that onActivityResult completes
 * when the settings screen returns, whereas the other calls reply at once or from a callback.
 */
package me.vellafen.plugins

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.analytics.FirebaseAnalytics

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import me.vellafen.adapters.gateways.fcm.MyFirebaseMessagingService
import me.vellafen.android.R
import me.vellafen.util.Constants

class PushNotificationPlugin : MethodChannel.MethodCallHandler,
        PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware {
    /**
     * Held in the companion, so all instances of the plugin share one channel; each engine attach
     * replaces it.
     */
    companion object {
        private const val GUEST_TOPIC = "guest"
        private const val CHANNEL_NAME = "push_notification"
        private lateinit var channel: MethodChannel
    }

    // Fields
    private var currentActivity: Activity? = null
    /**
     * Pending reply for the settings screen, set only by openAndroidNotificationSetting; a second
     * open before the screen returns overwrites the first one, which then never gets a reply.
     */
    private var result: MethodChannel.Result? = null

    /**
     * Created on first use from whichever activity is current at that moment and kept afterwards;
     * only the two setUserProperty branches reach it, and both run after the activity null check.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(currentActivity!!)
    }
    // Method calls from Flutter
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Copied to a local so the null check smart-casts, since the detach callbacks can clear
        // the field.
        val activity = currentActivity
        if (activity == null) {
            result.success(null)
            return
        }

        // Each handled branch returns, so only unknown method names reach notImplemented.
        when (call.method) {
            "openAndroidNotificationSetting" -> {
                this.result = result
                val intent: Intent
                // Android 8 and later use the package extra on the app notification settings
                // screen; 5.0 to 7.x pass "app_package" and "app_uid" instead; older versions open
                // the app details screen through a package: URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra("app_package", activity.packageName)
                    intent.putExtra("app_uid", activity.applicationInfo.uid)
                } else {
                    intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:" + activity.packageName)
                }
                // The request code must match the check in onActivityResult.
                activity.startActivityForResult(intent, Constants.REQUEST_CODE_NOTIFICATION_SETTING_INTENT)
                return
            }
            "getFirebaseToken" -> {
                // The reply is sent asynchronously from the callback, carrying whatever token the
                // service hands back.
                MyFirebaseMessagingService.getFcmToken { token -> result.success(token) }
                return
            }
            "setUserPropertyEnabledNotification" -> {
                // Records the app-wide notification switch as the string "true" or "false".
                val areEnabledNotification = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                firebaseAnalytics.setUserProperty("enabled_notification", if (!areEnabledNotification) "false" else "true")
                result.success(null)
                return
            }
            "setUserPropertyEnabledBusinessNotification" -> {
                // A missing or null argument counts as false, so the property becomes "false".
                val enabledBusinessNotification = call.argument<Boolean>("enabledBusinessNotification") ?: false
                firebaseAnalytics.setUserProperty("business_notification", if (!enabledBusinessNotification) "false" else "true")
                result.success(null)
                return
            }
            "enabledAndroidNotification" -> {
                val notificationManagerCompat = NotificationManagerCompat.from(activity)
                val buildVersion = Build.VERSION.SDK_INT
                // On Android 8 and later a channel whose id comes from resources also counts: if
                // it exists with IMPORTANCE_NONE the result is false even when the app switch is
                // on, while a channel not yet created does not turn notifications off.
                val enabled = if (buildVersion >= Build.VERSION_CODES.O) {
                    val channelId = activity.getString(R.string.notification_channel_id)
                    val notificationChannel = notificationManagerCompat.getNotificationChannel(channelId)
                    val isContainImportanceNone = notificationChannel != null &&
                            notificationChannel.importance == NotificationManager.IMPORTANCE_NONE
                    !isContainImportanceNone && notificationManagerCompat.areNotificationsEnabled()
                } else {
                    notificationManagerCompat.areNotificationsEnabled()
                }
                result.success(enabled)
                return
            }
            "subscribeGuestTopic" -> {
                // The reply is sent as soon as the call returns, not from a completion callback,
                // so it does not report whether the subscription succeeded.
                MyFirebaseMessagingService.subscribeToTopic(GUEST_TOPIC)
                result.success(null)
                return
            }
            "unsubscribeGuestTopic" -> {
                MyFirebaseMessagingService.unsubscribeFromTopic(GUEST_TOPIC)
                result.success(null)
                return
            }
        }
        result.notImplemented()
    }

    // Activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The code is claimed whatever the result code: the settings screen sets none, so it returns
        // RESULT_CANCELED. Returning false lets other registered listeners handle the result.
        var handled = false
        // The request code is the only link between this reply and the settings screen that was
        // started.
        if (requestCode == Constants.REQUEST_CODE_NOTIFICATION_SETTING_INTENT) {
            handled = true
            result?.success(null)
            // Clearing after replying keeps a later result with the same code from answering
            // twice, since a Flutter Result may be answered only once.
            result = null
        }
        return handled
    }

    /**
     * Builds the channel on the engine's messenger and makes this instance its handler.
     */
    private fun registerWith(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    /**
     * Runs on first attach and again after a configuration change, adding this listener to each
     * new binding.
     */
    private fun registerActivity(activityBinding: ActivityPluginBinding) {
        currentActivity = activityBinding.activity
        activityBinding.addActivityResultListener(this)
    }

    /**
     * Only the activity reference is dropped; any pending settings reply stays in result.
     */
    private fun destroyCurrentActivity() {
        currentActivity = null
    }



    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        registerWith(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops dispatching calls; the channel object stays in the companion until the next attach
        // replaces it.
        channel.setMethodCallHandler(null)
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
}
