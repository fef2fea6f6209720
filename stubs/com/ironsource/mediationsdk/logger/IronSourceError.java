/* Stand-in for the ad SDK's error, com.ironsource.mediationsdk.logger.IronSourceError: getErrorMessage() is its message. */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final String message;
    public IronSourceError(String message) { this.message = message; }
    public String getErrorMessage() { return message; }
}
