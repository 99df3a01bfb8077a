// Stand-in for the FiveAd SDK (ad service): the ad formats an app asks for.
package com.five_corp.ad;

public enum FiveAdFormat {
    CUSTOM_LAYOUT
}
