// Stand-in for the FiveAd SDK (ad service): initialize only records the configuration.
package com.five_corp.ad;

import android.content.Context;

public final class FiveAd {
    private static FiveAdConfig config;

    public static synchronized void initialize(Context context, FiveAdConfig fiveAdConfig) { config = fiveAdConfig; }

    public static synchronized boolean isInitialized() { return config != null; }
}
