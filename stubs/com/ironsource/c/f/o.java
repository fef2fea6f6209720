/* Stand-in for the ad SDK's offerwall listener (obfuscated name). */
package com.ironsource.c.f;

import com.ironsource.c.d.b;

public interface o {
    void onOfferwallAvailable(boolean available);
    void onOfferwallOpened();
    void onOfferwallShowFailed(b error);
    boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
    void onGetOfferwallCreditsFailed(b error);
    void onOfferwallClosed();
}
