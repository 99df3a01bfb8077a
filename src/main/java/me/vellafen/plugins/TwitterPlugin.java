/*
 * Serves the "twitter" method channel with three share calls that open the Twitter SDK's
 * TweetComposer, prefilled with a url and a hashtag line. The ActivityAware callbacks keep the
 * current activity for the composer and register this object for activity results, though
 * onActivityResult claims none. Only share also records an action log entry with the note id.
 */
package me.vellafen.plugins;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import me.vellafen.logger.ActionLog;

public class TwitterPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware {
    private MethodChannel channel;
    private Activity activity;

    private void registerWith(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "twitter");
        channel.setMethodCallHandler(this);
    }

    private void registerActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        binding.addActivityResultListener(this);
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
        // With no activity the composer cannot be built, so the call just succeeds with null.
        if (activity == null) {
            result.success(null);
            return;
        }

        if ("share".equals(call.method)) {
            String url = PluginUtils.argString(call, "url", null);
            // A missing url reaches the composer as null, and a missing noteId becomes 0, which
            // logs no note id.
            long noteId = PluginUtils.argLong(call, "noteId", 0);

            showTweetComposer(url);

            // The log entry is sent right after the composer is shown, whether or not a tweet is
            // later posted.
            PluginUtils.sendActionLogNote(ActionLog.noteShareTwitter, noteId);

            result.success(null);
        } else if ("userShare".equals(call.method)) {
            // userShare and invite open the same composer but record nothing.
            showTweetComposer(PluginUtils.argString(call, "url", null));
            result.success(null);
        } else if ("invite".equals(call.method)) {
            showTweetComposer(PluginUtils.argString(call, "url", null));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void showTweetComposer(String url) {
        // The text is three line breaks, the url, then a hashtag line. A url of x gives
        // "\n\n\nx\n#VELLAFEN". A null url becomes the text null.
        final TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                .text("\n\n\n" + url + "\n#VELLAFEN");
        // Showing the composer is not awaited; the channel call is answered right after this
        // returns.
        builder.show();
    }

    // - PluginRegistry.ActivityResultListener

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so activity results pass on to other listeners untouched.
        return false;
    }
}
