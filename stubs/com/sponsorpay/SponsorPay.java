/* Stand-in for the SponsorPay SDK's start: keeps the started app's credentials in memory. */
package com.sponsorpay;

import android.app.Activity;
import android.util.Log;

public class SponsorPay {
    private static String credentials;

    public static String start(String appId, String userId, String securityToken, Activity activity) {
        credentials = appId + ":" + userId;
        Log.i("SponsorPay", "started " + credentials);
        return credentials;
    }
}
