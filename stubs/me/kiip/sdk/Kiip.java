/* Stand-in for the Kiip rewards SDK: keeps the shared instance, the session and the content
 * listener in memory. Sessions finish with no poptart; a moment saved during a session finishes
 * with a poptart (a reward), outside one with none. Callbacks run on the main looper. */
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Kiip {
    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);
        void onFailed(Kiip kiip, Exception exception);
    }

    public interface OnContentListener {
        void onContent(Kiip kiip, String content, int quantity, String transactionId, String signature);
    }

    private static Kiip instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String appKey;
    private OnContentListener contentListener;
    private boolean session;
    private int transactions;

    protected Kiip(String appKey) { this.appKey = appKey; }

    public static Kiip init(Application app, String appKey, String appSecret) { return new Kiip(appKey); }
    public static void setInstance(Kiip kiip) { instance = kiip; }
    public static Kiip getInstance() { return instance; }
    public void setOnContentListener(OnContentListener listener) { contentListener = listener; }

    public void startSession(Callback callback) { session = true; finish(callback, null); }
    public void endSession(Callback callback) { session = false; finish(callback, null); }

    public void saveMoment(String moment, double value, Callback callback) {
        Log.i("Kiip", appKey + " moment " + moment + "=" + value);
        finish(callback, session ? new Poptart(moment, (int) value) : null);
    }

    private void finish(final Callback callback, final Poptart poptart) {
        main.post(new Runnable() { public void run() { callback.onFinished(Kiip.this, poptart); } });
    }

    void reward(final Poptart poptart) {
        final String transaction = appKey + "-" + ++transactions;
        main.post(new Runnable() { public void run() {
            if (contentListener != null)
                contentListener.onContent(Kiip.this, poptart.content, poptart.quantity, transaction, Integer.toHexString(transaction.hashCode()));
        }});
    }
}
