/* Stand-in for the SponsorPay SDK's logger switch. */
package com.sponsorpay.utils;

public class SponsorPayLogger {
    private static boolean enabled;

    public static boolean enableLogging(boolean on) { enabled = on; return on; }
}
