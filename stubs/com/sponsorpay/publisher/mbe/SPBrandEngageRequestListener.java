/* Stand-in for the SponsorPay SDK's video request listener. */
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
    void onSPBrandEngageError(String message);
    void onSPBrandEngageOffersAvailable(Intent intent);
    void onSPBrandEngageOffersNotAvailable();
}
