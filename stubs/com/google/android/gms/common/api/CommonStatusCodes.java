/* Stand-in for Google Play services' CommonStatusCodes: the status codes the project reads. */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
