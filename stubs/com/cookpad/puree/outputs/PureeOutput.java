// Stand-in for the Puree logging library (not served): an output that gets each log as soon as it is sent.
package com.cookpad.puree.outputs;

import com.google.gson.JsonObject;

public abstract class PureeOutput {
    public abstract String type();

    public abstract OutputConfiguration configure(OutputConfiguration config);

    public abstract void emit(JsonObject log);
}
