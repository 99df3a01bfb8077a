/*
 * Answers the "app_review" method channel by opening the app's store details page through a
 * market: URI. onAttachedToEngine registers the handler, and the ActivityAware callbacks keep the
 * current activity in a field. onMethodCall needs that activity to start the view intent, and it
 * answers every call it handles with null, whether or not the page opened.
 */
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

import timber.log.Timber;

/**
 * Opens the app's store page so the user can leave a review.
 */
public class AppReviewPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    private MethodChannel channel;
    /**
     * Set while an activity is attached and cleared on both detach paths, including config
     * changes; onMethodCall reads it to decide whether it can start anything.
     */
    private Activity activity;

    private void registerWith(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "app_review");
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
        // Only unhooks the handler; the channel field itself is kept.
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
        // With no activity there is nothing to start from, so the call still completes with null
        // instead of an error.
        if (this.activity == null) {
            result.success(null);
            return;
        }

        if ("init".equals(call.method)) {
            try {
                Uri uri = Uri.parse("market://details?id=me.vellafen.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                this.activity.startActivity(intent);
            } catch (Exception e) {
                // Starting the view intent can throw, for example when no installed app handles
                // the market scheme; the failure is logged and the call still ends in success.
                Timber.w(e);
            }

            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
