/* Stand-in for Google Play services' GoogleApiClient: connects at once while the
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

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks { void onConnected(Bundle hint); void onConnectionSuspended(int cause); }
    public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

    public static class Builder {
        private final GoogleApiClient client;
        public Builder(Context context) { client = new GoogleApiClient(context); }
        public Builder addApi(Scope api) { client.apis.add(api); return this; }
        public Builder addApi(Scope api, GoogleSignInOptions options) { client.apis.add(api); client.signIn = options; return this; }
        public Builder addScope(Scope scope) { client.apis.add(scope); return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { client.callbacks = callbacks; return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { client.failed = listener; return this; }
        public GoogleApiClient build() { return client; }
    }

    public final Context context;
    public final Set<Scope> apis = new HashSet<>();
    public GoogleSignInOptions signIn;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failed;
    public boolean connected;
    private boolean connecting;
    // the player's games data as sent, the people the stand-in holds, and the snapshot answers a
    // test sets up (statuses the next snapshot opens/resolves give; 0 once it is empty)
    public final Map<String, Long> scores = new HashMap<>();
    public final Set<String> unlocked = new HashSet<>();
    public final Map<String, Integer> steps = new HashMap<>(), events = new HashMap<>();
    public final List<String> claims = new ArrayList<>();
    public com.google.android.gms.games.quest.QuestUpdateListener questListener;
    public final Map<String, byte[]> snapshots = new HashMap<>();
    public final Deque<Integer> answers = new ArrayDeque<>();
    public final List<com.google.android.gms.plus.model.people.Person> people = new ArrayList<>();

    GoogleApiClient(Context context) { this.context = context; }

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public void connect() {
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
    public void connect(int signInMode) { connect(); }

    /** disconnect, which ends the listeners registered through this client */
    public void disconnect() { connected = connecting = false; questListener = null; }

    public void reconnect() { disconnect(); connect(); }
}
