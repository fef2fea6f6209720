/* Stand-in for the SponsorPay SDK's video client: holds the reward notification setting. */
package com.sponsorpay.publisher.mbe;

public class SPBrandEngageClient {
    public static final SPBrandEngageClient INSTANCE = new SPBrandEngageClient();
    private boolean showRewardsNotification = true;

    public void setShowRewardsNotification(boolean show) { showRewardsNotification = show; }
}
