/* Stand-in for the Facebook SDK's FacebookRequestError: why a graph request failed. */
package com.facebook;

public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) { this.message = message; }

    public String getErrorMessage() { return message; }
}
