/* Stand-in for Google Play services' pending result (obfuscated "d"): holds the result once it is
 * set and hands it to the result callback on the main looper. */
package com.google.android.gms.common.api;

public class d<R> {
    private R result;
    private boolean done;
    private i<R> callback;

    public d() {}
    public d(R result) { set(result); }

    public synchronized void set(R r) { result = r; done = true; if (callback != null) deliver(); }
    /** is done */
    public synchronized boolean a() { return done; }
    /** get */
    public synchronized R b() { return result; }
    /** await: the stand-in's awaited calls have their result when made */
    public synchronized R c() { return result; }
    /** set the result callback */
    public synchronized void a(i<R> cb) { callback = cb; if (done) deliver(); }

    private void deliver() { final i<R> cb = callback; final R r = result; c.post(() -> cb.onResult(r)); }
}
