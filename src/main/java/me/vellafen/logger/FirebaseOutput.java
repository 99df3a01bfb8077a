/*
 * Sends each analytics event to Firebase Analytics one JSON object at a time. It renames
 * user_signup to Firebase's sign-up event and screen_view to screen_view_gtm, and passes other
 * names through unchanged.
 */
package me.vellafen.logger;

import android.content.Context;
import android.os.Bundle;

import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeOutput;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

public class FirebaseOutput extends PureeOutput {
    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseOutput(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public String type() {
        return "firebase";
    }

    @Override
    public void emit(JsonObject json) {
        String name = ActionLog.getName(json);
        // Events without an action name are dropped.
        if (name == null || name.isEmpty()) return;

        switch (name) {
            case ActionLog.userSignup:
                name = FirebaseAnalytics.Event.SIGN_UP;
                break;
            case ActionLog.screenView:
                // "screen_view" is sent to Firebase under a different name.
                name = "screen_view_gtm";
                break;
            default:
                // Do nothing
                break;
        }

        // Parameters go through as strings, with the type key and null values left out.
        final Bundle bundle = ActionLog.getBundle(json);
        mFirebaseAnalytics.logEvent(name, bundle);
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration config) {
        return config;
    }
}
