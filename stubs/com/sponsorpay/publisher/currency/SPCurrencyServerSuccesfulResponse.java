/* Stand-in for the SponsorPay SDK's currency server answer. */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccesfulResponse {
    private final double delta;

    public SPCurrencyServerSuccesfulResponse(double delta) { this.delta = delta; }
    public double getDeltaOfCoins() { return delta; }
}
