/* Stand-in for Google Play services' PendingResult: holds the result once it is
 * set and hands it to the result callback on the main looper. */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    R result;
    boolean done;
    private ResultCallback<R> callback;

    public PendingResult() {}
    public PendingResult(R result) { set(result); }

    public synchronized void set(R r) { result = r; done = true; if (callback != null) deliver(); }
    /** the stand-in's awaited calls have their result when made */
    public synchronized R await() { return result; }
    public synchronized void setResultCallback(ResultCallback<R> cb) { callback = cb; if (done) deliver(); }

    private void deliver() { final ResultCallback<R> cb = callback; final R r = result; GoogleApiClient.post(() -> cb.onResult(r)); }
}
