/*
 * Serves the "google" method channel with a single signIn call that runs the Google Sign-In flow.
 * onMethodCall keeps the call's result in flutterResult. googleSignIn builds a client for the
 * current activity and starts the sign-in intent for result under REQUEST_CODE. onActivityResult,
 * registered through the ActivityAware callbacks, takes the pending result back and reads the
 * account from the returned intent. It answers with a map of profile fields, with null for a
 * cancelled or required sign-in, or with an error.
 */
package me.vellafen.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Google Plugin.
 */
public class GooglePlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware {
    private MethodChannel channel;
    private Activity activity;

    /**
     * The one pending signIn call; it is cleared before or as it is answered, so no call is ever
     * answered twice.
     */
    private MethodChannel.Result flutterResult;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Tells this plugin's sign-in result apart from other activity results passed to the same
     * listener.
     */
    private static final int REQUEST_CODE = 53293;

    private void registerWith(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "google");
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
        if (activity == null) {
            result.success(null);
            return;
        }

        if ("signIn".equals(call.method)) {
            // A new signIn while one is pending completes the older call with null, so only the
            // latest call waits for the activity result.
            if (flutterResult != null) {
                flutterResult.success(null);
            }
            flutterResult = result;
            // If building the client or starting the intent throws, the new call gets an error at
            // once and nothing stays pending.
            try {
                googleSignIn();
            } catch (Exception e) {
                Timber.e(e);
                result.error("google", e.getLocalizedMessage(), null);
                flutterResult = null;
            }
        } else {
            result.notImplemented();
        }
    }

    private void googleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // A fresh client is built on every sign-in, bound to the current activity.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        Intent intent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    // - PluginRegistry.ActivityResultListener

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // The pending result is taken and cleared before parsing, so it is answered at most
            // once even if the same request code comes back again.
            MethodChannel.Result result = flutterResult;
            flutterResult = null;

            if (result != null) {
                // getResult with ApiException.class throws that exception for a failed sign-in,
                // and the catch turns it into success(null) or an error depending on its status
                // code.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task != null) {
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        Map<String, Object> map = new HashMap<>();
                        // A null account still answers with an empty map; photoUrl is only added
                        // when the account has one, so that key may be missing.
                        if (account != null) {
                            map.put("name", account.getDisplayName());
                            map.put("email", account.getEmail());
                            map.put("id", account.getId());
                            map.put("token", account.getIdToken());
                            Uri photoUrl = account.getPhotoUrl();
                            if (photoUrl != null) {
                                map.put("photoUrl", photoUrl.toString());
                            }
                        }
                        result.success(map);
                    } catch (ApiException e) {
                        int statusCode = e.getStatusCode();
                        // SIGN_IN_REQUIRED and SIGN_IN_CANCELLED are not reported as errors
                        if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED || statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                            result.success(null);
                        } else {
                            result.error("google", e.toString(), null);
                        }
                    }
                } else {
                    // No task from the intent is reported as an error rather than as a
                    // cancellation.
                    result.error("google", "result is null", null);
                }
            }
        }

        // Returns false, so the result stays unclaimed for other listeners even when it answered
        // this plugin's request.
        return false;
    }
}
