/* Stand-in for the ad SDK's banner size (obfuscated name): phone banner and tablet banner. */
package com.ironsource.c;

public class g_2 {
    public static final g_2 BANNER = new g_2(320, 50), TABLET = new g_2(728, 90);
    public final int width, height;
    g_2(int width, int height) { this.width = width; this.height = height; }
}
