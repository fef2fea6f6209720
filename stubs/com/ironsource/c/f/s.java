/* Stand-in for the ad SDK's rewarded video listener (obfuscated name). */
package com.ironsource.c.f;

import com.ironsource.c.d.b;
import com.ironsource.c.e.k;

public interface s {
    void onRewardedVideoAdOpened();
    void onRewardedVideoAdClosed();
    void onRewardedVideoAvailabilityChanged(boolean available);
    void onRewardedVideoAdStarted();
    void onRewardedVideoAdEnded();
    void onRewardedVideoAdRewarded(k placement);
    void onRewardedVideoAdShowFailed(b error);
    void onRewardedVideoAdClicked(k placement);
}
