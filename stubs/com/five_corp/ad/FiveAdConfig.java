// Stand-in for the FiveAd SDK (ad service): the app id and options passed to FiveAd.initialize.
package com.five_corp.ad;

import java.util.EnumSet;

public final class FiveAdConfig {
    public final String appId;
    public EnumSet<FiveAdFormat> formats;
    public boolean isTest;

    public FiveAdConfig(String appId) { this.appId = appId; }
}
