/*
 * Bridges a Flutter "apple_sign_in" method channel to a web-view sign-in activity and returns the
 * resulting ID token to Dart. A "signIn" call stores its MethodChannel.Result and starts the
 * activity. onActivityResult later reads the token from the returned Intent and answers that
 * stored result with a map or null. currentActivity is set and cleared by the activity-aware
 * callbacks, so a sign-in only starts while an activity is attached.
 */
package me.vellafen.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import me.vellafen.ui.webview.AppleSignInWebViewActivity
import me.vellafen.util.Constants

class AppleSignInPlugin : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, FlutterPlugin,
    ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Reply for the sign-in in progress, or null when none is waiting; it is reset to null after
     * each reply so it is never answered twice.
     */
    private var result: MethodChannel.Result? = null
    private var currentActivity: Activity? = null
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = currentActivity
        // Without an attached activity no sign-in can start, so the caller gets null instead of an
        // error.
        if (activity == null) {
            result.success(null)
            return
        }

        // キャンセルされた場合のために、前回のものをクリア
        this.result?.success(null)
        this.result = null

        // Only "signIn" keeps the result. It is answered later in onActivityResult, matched by
        // request code.
        if (call.method == "signIn") {
            this.result = result
            activity.startActivityForResult(
                AppleSignInWebViewActivity.newIntent(
                    activity,
                ),
                Constants.REQUEST_CODE_APPLE_SIGN_IN_WEB_VIEW_ACTIVITY,
            )
        } else {
            result.notImplemented()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        // The code must match the one passed to startActivityForResult. Any other code returns false
        // so other listeners can take it.
        if (requestCode == Constants.REQUEST_CODE_APPLE_SIGN_IN_WEB_VIEW_ACTIVITY) {
            // The ?. chain yields null when the Intent or its extras are missing, which leads to
            // the null reply below.
            val idToken: String? = data?.extras?.getString(AppleSignInWebViewActivity.EXTRA_ID_TOKEN)
            if (resultCode == Activity.RESULT_OK &&
                data != null &&
                idToken != null
            ) {
                // Dart receives a one-entry map keyed "idToken" that holds the token string.
                result?.success(mapOf("idToken" to idToken))
                result = null
                return true
            }

            // Cancellation, a result code other than OK, or a missing token all answer the waiting
            // call with null.
            result?.success(null)
            result = null
        }
        return false
    }

    private fun registerWith(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "apple_sign_in")
        channel.setMethodCallHandler(this)
    }

    private fun registerActivity(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
        binding.addActivityResultListener(this)
    }

    private fun destroyCurrentActivity() {
        currentActivity = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = registerWith(binding.binaryMessenger)

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = registerActivity(binding)

    override fun onDetachedFromActivity() = destroyCurrentActivity()

    /**
     * A configuration change brings a new activity, so both the reference and the listener
     * registration are taken from the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = registerActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = destroyCurrentActivity()
}
