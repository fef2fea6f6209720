/* Stand-in for the ad SDK's banner size, com.ironsource.mediationsdk.ISBannerSize: phone banner and tablet banner. */
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50), TABLET = new ISBannerSize(728, 90);
    public final int width, height;
    ISBannerSize(int width, int height) { this.width = width; this.height = height; }
}
