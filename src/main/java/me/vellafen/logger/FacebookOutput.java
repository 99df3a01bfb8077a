/*
 * Forwards buffered analytics events to the Facebook app events logger. emit walks each JSON event
 * in a batch, and emitSingle reads the event's name and Bundle through ActionLog. emitSingle maps
 * note_read, follow_add and mycar_add to Facebook standard events, using the car_id param as the
 * content id. It then logs every event under its own name as well.
 */
package me.vellafen.logger;

import android.content.Context;
import android.os.Bundle;

import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Currency;

import timber.log.Timber;

public class FacebookOutput extends PureeBufferedOutput {
    private final AppEventsLogger mLogger;

    public FacebookOutput(Context context) {
        mLogger = AppEventsLogger.newLogger(context);
    }

    @Override
    public String type() {
        return "facebook";
    }

    @Override
    public void emit(JsonArray jsonArray, AsyncResult asyncResult) {
        final int size = jsonArray.size();

        // A failing event is logged and skipped, so the rest of the batch still goes out.
        for(int i = 0; i < size; ++i) {
            try {
                emitSingle(jsonArray.get(i).getAsJsonObject());
            }
            catch (Exception e) {
                Timber.e(e);
            }
        }

        // Success is reported even when some events failed, so the whole batch is treated as
        // delivered.
        asyncResult.success();
    }

    private void emitSingle(JsonObject json) {
        if(json == null)
            return;

        final String name = ActionLog.getName(json);
        if (name == null || name.isEmpty()) return;

        final Bundle bundle = ActionLog.getBundle(json);

        if (ActionLog.noteRead.equals(name)) {
            // car_id comes from the event's params as a string, and the content id is null when it
            // is missing.
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, bundle.getString("car_id"));
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product_group");
            mLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundle);
        }
        else if (ActionLog.followAdd.equals(name)) {
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, bundle.getString("car_id"));
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product_group");
            mLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, bundle);
        }
        else if (ActionLog.mycarAdd.equals(name)) {
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, bundle.getString("car_id"));
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product_group");
            // Recorded as a zero-value purchase in JPY.
            mLogger.logPurchase(new BigDecimal(0.0), Currency.getInstance("JPY"), bundle);
        }

        // Runs for every event, so each of the three mapped actions is logged twice: once as a
        // standard event and once by its own name.
        mLogger.logEvent(name, bundle);
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration config) {
        return config;
    }
}
