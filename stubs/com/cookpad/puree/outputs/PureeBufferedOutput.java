// Stand-in for the Puree logging library (not served): an output that keeps logs and emits them in batches on a flush; a failed batch is sent again at the next flush.
package com.cookpad.puree.outputs;

import android.os.Handler;
import android.os.Looper;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class PureeBufferedOutput extends PureeOutput {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flushTask = this::flush;
    /**
     * Logs are held only in memory here, while Puree keeps buffered logs in its storage until a
     * batch is sent.
     */
    private final List<JsonObject> buffer = new ArrayList<>();
    private OutputConfiguration conf;
    private boolean scheduled;

    public abstract void emit(JsonArray logs, AsyncResult result);

    @Override
    public synchronized void emit(JsonObject log) {
        if (conf == null) conf = configure(new OutputConfiguration());
        buffer.add(log);
        schedule();
    }

    public void flush() {
        List<JsonObject> logs;
        synchronized (this) {
            handler.removeCallbacks(flushTask);
            scheduled = false;
            logs = new ArrayList<>(buffer);
            buffer.clear();
        }
        for (int i = 0; i < logs.size(); i += conf.logsPerRequest) {
            List<JsonObject> batch = logs.subList(i, Math.min(i + conf.logsPerRequest, logs.size()));
            JsonArray array = new JsonArray();
            for (JsonObject log : batch) array.add(log);
            emit(array, new AsyncResult() {
                @Override
                public void success() {}

                @Override
                public void fail() {
                    synchronized (PureeBufferedOutput.this) {
                        buffer.addAll(batch);
                        schedule();
                    }
                }
            });
        }
    }

    private void schedule() {
        if (!scheduled) scheduled = handler.postDelayed(flushTask, conf.flushIntervalMillis);
    }
}
