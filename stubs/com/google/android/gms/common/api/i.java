/* Stand-in for Google Play services' result callback (obfuscated "i"). */
package com.google.android.gms.common.api;

public interface i<R> { void onResult(R result); }
