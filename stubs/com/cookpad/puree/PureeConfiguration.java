// Stand-in for the Puree logging library (not served): the Gson and the outputs registered for each log class.
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PureeConfiguration {
    final Gson gson;
    private final Map<Class<?>, List<PureeOutput>> outputs;

    private PureeConfiguration(Gson gson, Map<Class<?>, List<PureeOutput>> outputs) {
        this.gson = gson;
        this.outputs = outputs;
    }

    List<PureeOutput> outputsFor(Class<?> logClass) {
        List<PureeOutput> list = outputs.get(logClass);
        return list != null ? list : Collections.emptyList();
    }

    public static final class Builder {
        private Gson gson = new Gson();
        private final Map<Class<?>, List<PureeOutput>> outputs = new HashMap<>();

        /**
         * The context is ignored in this stub, while Puree's configuration keeps it.
         */
        public Builder(Context context) {}

        public Builder gson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder register(Class<? extends PureeLog> logClass, PureeOutput output) {
            List<PureeOutput> list = outputs.get(logClass);
            if (list == null) outputs.put(logClass, list = new ArrayList<>());
            list.add(output);
            return this;
        }

        public PureeConfiguration build() { return new PureeConfiguration(gson, outputs); }
    }
}
