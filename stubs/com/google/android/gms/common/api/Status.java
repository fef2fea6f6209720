/* Stand-in for Google Play services' Status: a status code, 0 for success. */
package com.google.android.gms.common.api;

public class Status {
    private final int code;
    public Status(int code) { this.code = code; }
    public boolean isSuccess() { return code == 0; }
    public int getStatusCode() { return code; }
    @Override public String toString() { return "Status{statusCode=" + code + "}"; }
}
