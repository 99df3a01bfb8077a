package me.vellafen.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import me.vellafen.logger.ActionLog;

public class LinePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    private MethodChannel channel;
    private Activity activity;

    private void registerWith(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "line");
        channel.setMethodCallHandler(this);
    }

    private void registerActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    private void destroyActivity() {
        this.activity = null;
    }

    // - FlutterPlugin

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        registerWith(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    // - ActivityAware

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        registerActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        destroyActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        registerActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        destroyActivity();
    }

    // - MethodChannel.MethodCallHandler

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // With no activity the call succeeds with null and nothing is opened.
        if (activity == null) {
            result.success(null);
            return;
        }

        if ("share".equals(call.method)) {
            String url = PluginUtils.argString(call, "url", null);
            // noteId defaults to 0, which sendActionLogNote treats as no note, so the log entry
            // then has no note_id.
            long noteId = PluginUtils.argLong(call, "noteId", 0);

            lauchLineAppWithMessage(url);

            PluginUtils.sendActionLogNote(ActionLog.noteShareLINE, noteId);

            result.success(null);
        } else if ("userShare".equals(call.method)) {
            // userShare and invite launch the same intent as share but record nothing.
            lauchLineAppWithMessage(PluginUtils.argString(call, "url", null));
            result.success(null);
        } else if ("invite".equals(call.method)) {
            lauchLineAppWithMessage(PluginUtils.argString(call, "url", null));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void lauchLineAppWithMessage(String url) {
        Uri uri = Uri.parse("line://msg/text/" + url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
