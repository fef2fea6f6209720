/* Stand-in for Google Play services' API client (obfuscated "c"): connects at once while the
 * services are available (callbacks on the main looper) and keeps in memory what the games and
 * people stand-ins send and hold for the signed-in stand-in player. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.*;

public class c {
    public interface b { void onConnected(Bundle hint); void onConnectionSuspended(int cause); }
    public interface c_2 { void onConnectionFailed(ConnectionResult result); }

    public static class a_2 {
        private final c client;
        public a_2(Context context) { client = new c(context); }
        public a_2 a(Scope api) { client.apis.add(api); return this; }
        public a_2 a(Scope api, GoogleSignInOptions options) { client.apis.add(api); client.signIn = options; return this; }
        public a_2 a(b callbacks) { client.callbacks = callbacks; return this; }
        public a_2 a(c_2 listener) { client.failed = listener; return this; }
        public c b() { return client; }
    }

    public final Context context;
    public final Set<Scope> apis = new HashSet<>();
    public GoogleSignInOptions signIn;
    private b callbacks;
    private c_2 failed;
    public boolean connected;
    private boolean connecting;
    // the player's games data as sent, the people the stand-in holds, and the snapshot answers a
    // test sets up (statuses the next snapshot opens/resolves give; 0 once it is empty)
    public final Map<String, Long> scores = new HashMap<>();
    public final Set<String> unlocked = new HashSet<>();
    public final Map<String, Integer> steps = new HashMap<>(), events = new HashMap<>();
    public final List<String> claims = new ArrayList<>();
    public com.google.android.gms.games.quest.d questListener;
    public final Map<String, byte[]> snapshots = new HashMap<>();
    public final Deque<Integer> answers = new ArrayDeque<>();
    public final List<com.google.android.gms.plus.a.a.a_2> people = new ArrayList<>();

    c(Context context) { this.context = context; }

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** connect */
    public void e() {
        if (connected || connecting) return;
        connecting = true;
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        post(() -> {
            if (!connecting) return;
            connecting = false;
            if (status != 0) { if (failed != null) failed.onConnectionFailed(new ConnectionResult(status, null)); }
            else { connected = true; if (callbacks != null) callbacks.onConnected(null); }
        });
    }

    /** connect with a sign-in mode */
    public void a(int signInMode) { e(); }

    /** disconnect, which ends the listeners registered through this client */
    public void g() { connected = connecting = false; questListener = null; }

    /** reconnect */
    public void h() { g(); e(); }
}
