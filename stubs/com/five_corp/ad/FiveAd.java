// Stand-in for the FiveAd SDK (ad service): initialize records the configuration, once per process.
package com.five_corp.ad;

import android.content.Context;

public final class FiveAd {
    private static FiveAdConfig config;

    public static synchronized void initialize(Context context, FiveAdConfig fiveAdConfig) {
        if (config != null) throw new IllegalStateException("FiveAd is already initialized");
        config = fiveAdConfig;
    }

    public static synchronized boolean isInitialized() { return config != null; }
}
