/*
 * Opens a URL in WebviewActivity when Flutter calls "launch" on the "webview" channel, and replies
 * true once that activity finishes. Every argument of the call is copied into an Intent extra, and
 * the url is also set as the Intent data. The pending Result waits in a field between onMethodCall
 * and onActivityResult, which recognises the web view request code. Lifecycle callbacks create the
 * channel on engine attach and track the host activity, registering the plugin as its
 * activity-result listener.
 */
package me.vellafen.plugins

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.Serializable

import me.vellafen.util.Constants
import me.vellafen.webview.WebviewActivity

import org.json.JSONObject

class WebViewPlugin : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener,
        FlutterPlugin, ActivityAware {
    // Static fields
    companion object {
        private const val CHANNEL_NAME = "webview"
        /**
         * Held in the companion, so one channel is shared by every instance and replaced on each
         * engine attach.
         */
        private lateinit var channel: MethodChannel

        // Options for webView
        const val TITLE = "title"
        /**
         * These names match argument keys that, when Flutter sends them, are copied into extras
         * under the same names.
         */
        const val CLEAR_CACHE = "clearCache"
        const val CLEAR_COOKIES = "clearCookies"
        const val JAVA_SCRIPT_ENABLED = "javaScriptEnabled"
        const val HEADERS = "headers"
        const val DOMAINS = "domains"
    }

    // Fields
    private var currentActivity: Activity? = null
    /**
     * Reply for the launch in progress; a new launch replaces it.
     */
    private var result: MethodChannel.Result? = null

    // Activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        var handled = false
        // Any result code for this request, including cancel, replies true.
        if (requestCode == Constants.REQUEST_CODE_WEB_VIEW_ACTIVITY) {
            handled = true
            result?.success(true)
            result = null
        }
        return handled
    }

    // Method calls from Flutter
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Without a host activity the call is answered with null and nothing is started.
        if (currentActivity == null) {
            result.success(null)
            return
        }

        if (call.method == "launch") {
            // The reply is held until WebviewActivity returns with its request code.
            this.result = result
            openUrl(call)
        }
    }

    private fun openUrl(call: MethodCall) {
        // Non-null here because onMethodCall checked the field just before calling this method.
        val context = currentActivity!!
        val intent = Intent(context, WebviewActivity::class.java)
        // If WebviewActivity is already at the top of the task, it is reused rather than stacked
        // again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Retrieve url parameter
        intent.data = Uri.parse(call.argument("url"))

        // Pass all arguments on as extras
        val arguments = call.arguments
        // The url key is copied as well, so { url, title: "Help", clearCache: true } yields the
        // Intent data plus string extras url and title and a boolean extra clearCache.
        if (arguments is Map<*, *>) {
            for (key in arguments.keys) {
                // Null keys are skipped.
                if (key != null) putExtra(intent, key, arguments[key])
            }
        } else if (arguments is JSONObject) {
            val keys = arguments.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                // opt gives the stored value, or null when there is none.
                putExtra(intent, key, arguments.opt(key))
            }
        }

        // The request code must match onActivityResult.
        context.startActivityForResult(intent, Constants.REQUEST_CODE_WEB_VIEW_ACTIVITY)
    }

    /**
     * The type checks run in order, so String, Boolean, Int and Long reach their own overloads
     * before the Serializable catch-all; a null value matches no branch and adds no extra.
     */
    private fun putExtra(intent: Intent, key: Any, value: Any?) {
        if (value is String) intent.putExtra(key as String, value)
        else if (value is Boolean) intent.putExtra(key as String, value)
        else if (value is Int) intent.putExtra(key as String, value)
        else if (value is Long) intent.putExtra(key as String, value)
        else if (value is Serializable) intent.putExtra(key as String, value)
    }

    /**
     * Builds the channel on the engine's messenger and makes this instance its handler.
     */
    private fun registerWith(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    /**
     * Runs on first attach and after configuration changes, adding this listener to each new
     * binding.
     */
    private fun registerActivity(activityBinding: ActivityPluginBinding) {
        currentActivity = activityBinding.activity
        activityBinding.addActivityResultListener(this)
    }

    /**
     * Only the reference is dropped; a pending launch reply stays in result.
     */
    private fun destroyCurrentActivity() {
        currentActivity = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        registerWith(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops dispatching calls; the channel object itself stays until the next attach.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        registerActivity(binding)
    }

    override fun onDetachedFromActivity() {
        destroyCurrentActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        registerActivity(binding )
    }

    override fun onDetachedFromActivityForConfigChanges() {
        destroyCurrentActivity()
    }
}
