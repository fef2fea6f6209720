/* Stand-in for Google Play services' OptionalPendingResult: a PendingResult stand-in whose
 * result may be there already. */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {
    public OptionalPendingResult() {}
    public OptionalPendingResult(R result) { super(result); }

    public synchronized boolean isDone() { return done; }
    public synchronized R get() { return result; }
}
