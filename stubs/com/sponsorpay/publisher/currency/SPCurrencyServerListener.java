/* Stand-in for the SponsorPay SDK's virtual currency listener. */
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {
    void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
    void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response);
}
