package me.vellafen.android

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What the Dart side got back for one method call. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        error = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}

/** The Dart side's call of a method on a channel of the activity's engine. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { flutterEngine.dartExecutor.sendMethodCall(channel, MethodCall(method, arguments), it) }
