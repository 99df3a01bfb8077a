/*
 * Serves the "facebook" method channel: sign-in through the Facebook login SDK, sign-out, and
 * three share calls that open a link share dialog. The ActivityAware callbacks keep the current
 * activity and register this object for activity results. onActivityResult passes those results to
 * a lazily created CallbackManager so the login SDK can report back. Each signIn registers a
 * FacebookLoginCallback holding that call's result, and the callback answers it once: token fields
 * on success, null on cancel, or an error. Share calls answer at once, and only share also records
 * an action log entry.
 */
package me.vellafen.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.vellafen.logger.ActionLog;

import timber.log.Timber;

public class FacebookPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware {
    private MethodChannel channel;
    private Activity activity;
    /**
     * Created on the first signIn and reused afterwards; until then it is null and activity
     * results are ignored.
     */
    private CallbackManager callbackManager;

    private void registerWith(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "facebook");
        channel.setMethodCallHandler(this);
    }

    private void registerActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // Each attach or reattach adds this object as a result listener on the new binding.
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
        if (activity == null) {
            result.success(null);
            return;
        }

        if ("signIn".equals(call.method)) {
            // Anything other than a Collection, including a missing argument, leaves permissions
            // null.
            Object arg = call.argument("permissions");
            Collection<String> permissions = null;
            if (arg instanceof Collection) {
                //noinspection unchecked
                permissions = (Collection<String>) arg;
            }

            LoginManager loginManager = LoginManager.getInstance();

            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }

            loginManager.registerCallback(callbackManager, new FacebookLoginCallback(result));

            // Logging out first drops any current session, so the login always starts from a
            // signed-out state.
            loginManager.logOut();
            loginManager.logInWithReadPermissions(activity, permissions);
        } else if ("signOut".equals(call.method)) {
            LoginManager.getInstance().logOut();

            result.success(null);
        } else if ("share".equals(call.method)) {
            // A missing or non-string url gives null, and a missing noteId gives 0, which
            // sendActionLogNote treats as no note.
            String url = PluginUtils.argString(call, "url", null);
            long noteId = PluginUtils.argLong(call, "noteId", 0);

            showShareLinkContent(url);

            PluginUtils.sendActionLogNote(ActionLog.noteShareFacebook, noteId);

            result.success(null);
        } else if ("userShare".equals(call.method)) {
            // Opens the same dialog as share, but reads no noteId and logs nothing; invite below
            // behaves the same way.
            showShareLinkContent(PluginUtils.argString(call, "url", null));
            result.success(null);
        } else if ("invite".equals(call.method)) {
            showShareLinkContent(PluginUtils.argString(call, "url", null));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void showShareLinkContent(String url) {
        Uri uri;
        // A url that cannot be parsed is logged and no dialog is shown; the caller still answers
        // the method call with success.
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            Timber.w(e);
            return;
        }

        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(uri).build();

        ShareDialog.show(activity, content);
    }

    // - PluginRegistry.ActivityResultListener

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the login SDK, which dispatches it to the registered
        // login callback. Returning false leaves the result unclaimed, so other listeners still
        // see it.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * Bridges one login attempt to one Flutter result; flutterResult is nulled after the first
     * answer so a later callback cannot reply to the same call twice.
     */
    private static class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        private MethodChannel.Result flutterResult;

        private FacebookLoginCallback(MethodChannel.Result flutterResult) {
            this.flutterResult = flutterResult;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            Map<String, Object> result = new HashMap<>();

            AccessToken accessToken = loginResult.getAccessToken();
            // Without a token the map is still sent, empty, so success stays distinct from the
            // null sent on cancel.
            if (accessToken != null) {
                result.put("id", accessToken.getUserId());
                result.put("token", accessToken.getToken());
                result.put("app", accessToken.getApplicationId());
                result.put("expires", dateToUnixtime(accessToken.getExpires()));
                result.put("lastRefresh", dateToUnixtime(accessToken.getLastRefresh()));
            }

            if (flutterResult != null) {
                flutterResult.success(result);
                flutterResult = null;
            }
        }

        /**
         * Converts milliseconds to whole seconds by integer division, so 90500 ms becomes 90; a
         * null date stays null, so the key is present with a null value.
         */
        private static Long dateToUnixtime(Date date) {
            if (date == null) {
                return null;
            } else {
                return date.getTime() / 1000L;
            }
        }

        @Override
        public void onCancel() {
            if (flutterResult != null) {
                flutterResult.success(null);
                flutterResult = null;
            }
        }

        @Override
        public void onError(FacebookException exception) {
            if (flutterResult != null) {
                // Reported with code facebook and the exception's localized message, with no
                // details.
                flutterResult.error("facebook", exception.getLocalizedMessage(), null);
                flutterResult = null;
            }
        }
    }
}
