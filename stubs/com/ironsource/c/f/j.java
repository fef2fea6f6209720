/* Stand-in for the ad SDK's interstitial listener (obfuscated name). */
package com.ironsource.c.f;

import com.ironsource.c.d.b;

public interface j {
    void onInterstitialAdReady();
    void onInterstitialAdLoadFailed(b error);
    void onInterstitialAdOpened();
    void onInterstitialAdShowSucceeded();
    void onInterstitialAdShowFailed(b error);
    void onInterstitialAdClicked();
    void onInterstitialAdClosed();
}
