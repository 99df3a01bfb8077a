// Stand-in for the Puree logging library (not served): serializes each sent log with the configured Gson and hands it to its outputs.
package com.cookpad.puree;

import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.JsonObject;

public final class Puree {
    private static PureeConfiguration configuration;

    public static synchronized void initialize(PureeConfiguration conf) { configuration = conf; }

    public static void send(PureeLog log) {
        JsonObject json = configuration.gson.toJsonTree(log).getAsJsonObject();
        for (PureeOutput output : configuration.outputsFor(log.getClass())) output.emit(json);
    }
}
