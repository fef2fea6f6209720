/* Stand-in for the ad SDK's banner listener (obfuscated name). */
package com.ironsource.c.f;

public interface b {
    void onBannerAdLoaded();
    void onBannerAdLoadFailed(com.ironsource.c.d.b error);
    void onBannerAdClicked();
    void onBannerAdScreenPresented();
    void onBannerAdScreenDismissed();
    void onBannerAdLeftApplication();
}
