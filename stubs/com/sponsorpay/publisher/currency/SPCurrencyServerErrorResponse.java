/* Stand-in for the SponsorPay SDK's currency server error. */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {
    private final String message;

    public SPCurrencyServerErrorResponse(String message) { this.message = message; }
    public String getErrorMessage() { return message; }
}
