/*
 * Robolectric tests that drive SIFGooglePlus the way the engine would and check the callbacks it
 * makes, which the Engine shadow records as strings in the shared calls list. Each test starts
 * from a launched SIFActivity and a SIFGooglePlus built with 9. It reads the private google_client
 * by reflection, so tests can seed its people and check whether it is connected. The tests pump
 * the main looper until an expected string appears, and each match is removed as it is found.
 * Destroy runs after every test.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The engine makes SIFGooglePlus and calls it; the engine's callbacks are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SIFGooglePlusTest.Engine.class)
public class SIFGooglePlusTest {
    /**
     * Synchronized and cleared in start, because callbacks may be added off the test thread:
     * destroyDisconnectsAndDropsLateResults adds a marker from the render thread.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(SIFGooglePlus.class)
    public static class Engine {
        @Implementation protected void OnLogin(long p, boolean in) { calls.add("login " + in); }
        @Implementation protected void OnDeauthentication(long p) { calls.add("deauthenticated"); }
        /**
         * Only the prefix check is recorded, so a token beginning "token-" shows up as "token
         * true" whatever follows it.
         */
        @Implementation protected void OnToken(long p, String t) { calls.add("token " + t.startsWith("token-")); }
        @Implementation protected void OnFriendsListReceived(long p, String[] ids, String[] names, String[] urls) {
            // Each array goes through Arrays.toString, so ids {"f1"}, names {"Fay"} and urls
            // {"u1"} record "friends [f1][Fay][u1]".
            calls.add("friends " + Arrays.toString(ids) + Arrays.toString(names) + Arrays.toString(urls));
        }
    }

    SIFActivity act;
    SIFGooglePlus plus;
    GoogleApiClient client;

    @Before public void start() throws Exception {
        calls.clear();
        // The account field is static, so it is reset here; silent sign-ins then start with no
        // account unless a test sets one.
        Auth.GoogleSignInApi.account = null;
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[64]);
        act = LaunchTest.launch().get();
        LaunchTest.idleUntil(() -> act.getContentLayout() != null);
        plus = new SIFGooglePlus(9);
        // google_client is private; the same object stays in the instance, so client.connected
        // later reflects what the instance does to it.
        java.lang.reflect.Field f = SIFGooglePlus.class.getDeclaredField("google_client");
        f.setAccessible(true);
        client = (GoogleApiClient) f.get(plus);
        // Runs whatever the constructor posted to the main thread before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After public void end() { plus.Destroy(); }

    /**
     * remove drops one occurrence only, so awaiting the same string twice, as with "login false",
     * needs two separate callbacks.
     */
    void await(String call) throws Exception {
        LaunchTest.idleUntil(() -> calls.contains(call));
        assertTrue(calls + " lacks " + call, calls.remove(call));
    }

    /**
     * getNextStartedActivityForResult consumes the entry, so each call must match a new sign-in
     * launch.
     */
    Intent signInScreen() {
        IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals("com.google.android.gms.auth.SIGN_IN", started.intent.getAction());
        return started.intent;
    }

    @Test public void signsInThroughTheScreen() throws Exception {
        client.people.add(new com.google.android.gms.plus.model.people.Person("f1", "Fay", "u1"));
        plus.Connect(true);
        Intent screen = signInScreen();
        // Stopping while the sign-in screen is up must leave the client connected, as the next
        // assertion checks.
        MabActivity.OnStop.trigger();
        assertTrue(client.connected);
        MabActivity.OnStart.trigger();
        shadowOf(act).receiveResult(screen, Activity.RESULT_OK, screen);
        await("login true");
        await("friends [f1][Fay][u1]");
        assertTrue(plus.IsAuthenticated());
        // The token callback comes only after the main looper's clock moves one second past the
        // login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("token true");
        // Once signed in, the activity's stop disconnects the client and its start reconnects it.
        MabActivity.OnStop.trigger();
        assertFalse(client.connected);
        MabActivity.OnStart.trigger();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.connected);
    }

    @Test public void aCancelOrAFailureEndsTheLogin() throws Exception {
        plus.Connect(true);
        shadowOf(act).receiveResult(signInScreen(), Activity.RESULT_CANCELED, null);
        await("login false");
        plus.Connect(true);
        // A RESULT_OK that carries a status extra of 8 still ends the login as failed.
        shadowOf(act).receiveResult(signInScreen(), Activity.RESULT_OK, new Intent().putExtra("status", 8));
        await("login false");
        // Neither failure starts a retry of the sign-in screen.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        assertFalse(plus.IsAuthenticated());
    }

    @Test public void destroyDisconnectsAndDropsLateResults() throws Exception {
        plus.Connect(false); // its silent sign-in answers after Destroy
        plus.Destroy();
        assertFalse(client.connected);
        plus = new SIFGooglePlus(9);
        GoogleAuthUtil.offline = 1;
        plus.RefreshToken("a"); // its fetch fails and retries after this Destroy
        // Posted 1000 ms ahead, so Destroy runs when idleFor reaches that time, after the failed
        // fetch and before its retry.
        new Handler(Looper.getMainLooper()).postDelayed(plus::Destroy, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LaunchTest.idleUntil(() -> GoogleAuthUtil.offline == 0);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // A marker queued on the render thread; awaiting it gives callbacks queued there earlier a
        // chance to arrive first.
        MabActivity.getInstance().runOnRenderThread(() -> calls.add("alive"));
        await("alive");
        // After the marker is removed, the list must be empty: neither destroyed instance
        // delivered any callback.
        assertEquals("[]", calls.toString());
        // A fresh instance gives the @After Destroy an object that has not already been destroyed.
        plus = new SIFGooglePlus(9);
    }

    @Test public void silentSignInIsAtOnceAfterAnEarlierOneElsePending() throws Exception {
        plus.Connect(false);
        assertFalse(plus.IsAuthenticated());
        await("login false");
        // With an account present, the next silent Connect authenticates during the call itself.
        Auth.GoogleSignInApi.account = com.google.android.gms.plus.Plus.ACCOUNT;
        plus.Connect(false);
        assertTrue(plus.IsAuthenticated());
        await("login true");
    }

    @Test public void signOutRevokeAndLogout() throws Exception {
        Auth.GoogleSignInApi.account = com.google.android.gms.plus.Plus.ACCOUNT;
        plus.Connect(false);
        plus.Disconnect();
        assertFalse(plus.IsAuthenticated());
        assertNull(Auth.GoogleSignInApi.account);
        Auth.GoogleSignInApi.account = com.google.android.gms.plus.Plus.ACCOUNT;
        plus.Connect(false);
        plus.Deauthenticate();
        await("deauthenticated");
        assertNull(Auth.GoogleSignInApi.account);
        Auth.GoogleSignInApi.account = com.google.android.gms.plus.Plus.ACCOUNT;
        plus.Connect(false);
        plus.Logout();
        assertFalse(plus.IsAuthenticated());
        shadowOf(Looper.getMainLooper()).idle();
        // Logout, once the looper runs, launches the sign-in screen again.
        signInScreen();
        plus.Share("come play");
        assertEquals("come play", shadowOf(act).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
