/* Stand-in for the Facebook SDK's Response: a graph request's answer (a result or an error). */
package com.facebook;

public class Response {
    final Object result;
    private final FacebookRequestError error;

    Response(Object result, String error) {
        this.result = result;
        this.error = error == null ? null : new FacebookRequestError(error);
    }

    public FacebookRequestError getError() { return error; }
}
