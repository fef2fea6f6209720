/* Stand-in for the SponsorPay publisher SDK: each video request finds one stand-in offer and
 * hands back an intent for the video activity, which answers with ENGAGEMENT_STATUS in its
 * result. Callbacks run on the main looper. */
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

public class SponsorPayPublisher {
    private static boolean coinNotification = true;

    public static void displayNotificationForSuccessfullCoinRequest(boolean show) { coinNotification = show; }

    public static void getIntentForMBEActivity(final Activity activity, final SPBrandEngageRequestListener listener,
            SPCurrencyServerListener currencyListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            listener.onSPBrandEngageOffersAvailable(new Intent("com.sponsorpay.publisher.mbe.VIDEO")
                    .setPackage(activity.getPackageName()));
        }});
    }
}
