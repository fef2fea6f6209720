/*
 * Launches SIFActivity, creates SIFGooglePlay with pointer 7, and reads its private
 * GoogleApiClient, whose recorded scores, steps, snapshots, queued answers and claims the tests
 * inspect. A shadow records the engine callbacks as strings in one shared list, and await removes
 * each match so later checks see only what is left. Static switches on GooglePlayServicesUtil,
 * GoogleAuthUtil and Snapshot inject failures. Teardown destroys the instance and resets those
 * switches.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.snapshot.Snapshot;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

/** The engine makes SIFGooglePlay and calls it; the engine's callbacks are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SIFGooglePlayTest.Engine.class)
public class SIFGooglePlayTest {
    /**
     * Synchronized because the callbacks arrive from background threads and the render thread as
     * well as the main thread.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(SIFGooglePlay.class)
    public static class Engine {
        @Implementation protected void OnLogin(long p, boolean in) { calls.add("login " + in); }
        @Implementation protected void OnToken(long p, String t) { calls.add("token " + t); }
        @Implementation protected void OnQuestCompleted(long p, String r) { calls.add("quest " + r); }
        /**
         * Status 0 logs the loaded bytes as text, and any other status logs its code.
         */
        @Implementation protected void OnStateLoaded(long p, int s, int k, byte[] d) { calls.add(s == 0 ? "loaded " + new String(d) : "load failed " + s); }
        @Implementation protected void OnFriendsListRecieved(long p, String[] ids, String[] names, String[] urls) {
            // Only the number of image URLs is kept.
            calls.add("friends " + Arrays.toString(ids) + Arrays.toString(names) + urls.length);
        }
    }

    ActivityController<SIFActivity> ctl;
    SIFActivity act;
    SIFGooglePlay play;
    GoogleApiClient client;

    @Before public void start() throws Exception {
        calls.clear();
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[64]);
        ctl = LaunchTest.launch();
        act = ctl.get();
        LaunchTest.idleUntil(() -> act.getContentLayout() != null);
        play = new SIFGooglePlay(7);
        // The client is read from the private field google_client after the instance is built.
        client = (GoogleApiClient) field("google_client");
    }

    /**
     * The failure switches are static, so they are cleared to keep one test's faults out of the
     * next.
     */
    @After public void end() { play.Destroy(); GooglePlayServicesUtil.status = 0; GoogleAuthUtil.offline = 0; Snapshot.unreadable = false; }

    /**
     * Reads a non-public field of the current SIFGooglePlay instance.
     */
    Object field(String name) throws Exception {
        java.lang.reflect.Field f = SIFGooglePlay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(play);
    }

    void await(String call) throws Exception {
        LaunchTest.idleUntil(() -> calls.contains(call));
        // Removes only the first match, and the message shows what was recorded if it is missing.
        assertTrue(calls + " lacks " + call, calls.remove(call));
    }

    /**
     * A first Connect returns false while connecting, and the result arrives later as "login
     * true".
     */
    void connect() throws Exception { assertFalse(play.Connect(false)); await("login true"); }

    @Test public void connectsAndReachesTheService() throws Exception {
        connect();
        assertTrue(play.Connect(false));
        play.SubmitScore("board", 120);
        play.UnlockAchievement("first");
        play.IncrementAchievement("ten", 3);
        play.IncrementAchievement("ten", 2);
        play.SetAchievementProgress("hundred", 40);
        play.SubmitEvent("won", 2);
        assertEquals(120L, (long) client.scores.get("board"));
        // Increments add up (3 + 2 = 5 for "ten"), while SetAchievementProgress sets "hundred" to
        // 40. TreeMap orders the keys so the string is stable.
        assertEquals("[first]{hundred=40, ten=5}{won=2}", client.unlocked + "" + new TreeMap<>(client.steps) + client.events);
        play.DisplayLeaderboards();
        play.DisplayLeaderboard("board");
        play.DisplayAchievements();
        play.DisplayQuests();
        String screens = "";
        // Intents are taken newest first, so QUESTS comes first. The first 34 characters of each
        // action are dropped, leaving the screen name.
        for (int i = 0; i < 4; i++) screens += " " + shadowOf(act).getNextStartedActivityForResult().intent.getAction().substring(34);
        assertEquals(" QUESTS ACHIEVEMENTS LEADERBOARD LEADERBOARDS", screens);
        play.Disconnect();
        await("login false");
    }

    @Test public void missingServicesShowTheErrorDialog() throws Exception {
        // Status 1 makes the services check fail, so an error dialog is shown, and cancelling it
        // reports "login false".
        GooglePlayServicesUtil.status = 1;
        assertFalse(play.Connect(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        await("login false");
        assertFalse(client.connected);
        // A later failed connection also shows an error dialog.
        play.onConnectionFailed(new ConnectionResult(8, null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void onStartReconnectsUnlessALoginIsInFlight() throws Exception {
        // The OnStop and OnStart triggers come while this first Connect is pending; only one
        // "login false" follows, and nothing more arrives after settling.
        assertFalse(play.Connect(false));
        MabActivity.OnStop.trigger();
        MabActivity.OnStart.trigger();
        await("login false");
        settle();
        assertEquals("[]", calls.toString());
        connect();
        // With a live connection, stopping reports "login false" and restarting connects again.
        ctl.pause().stop();
        await("login false");
        ctl.restart().start().resume();
        await("login true");
    }

    @Test public void statesAreLoadedSavedAndConflictsResolved() throws Exception {
        connect();
        assertTrue(play.LoadState(1));
        // Nothing has been saved yet, so the first load returns empty data.
        await("loaded ");
        assertFalse(play.LoadState(1));
        play.SaveState(1, "abc".getBytes());
        assertTrue(play.LoadState(2));
        await("loaded abc");
        play.SaveState(2, "abcd".getBytes());
        // Answers are used in order. Here one 4004 round is followed by 0, the snapshot field is
        // set while this runs, and the latest save "abcd" is what loads.
        client.answers.addAll(Arrays.asList(4004, 0));
        assertTrue(play.LoadState(3));
        LaunchTest.idleUntil(() -> snapshot() != null);
        await("loaded abcd");
        play.SaveState(3, "x".getBytes());
        // With five 4004 answers, four are consumed and the load then gives up: one answer is
        // left, the snapshot is cleared and no callback is made. The saved "x" stays under
        // "save_name".
        client.answers.addAll(Arrays.asList(4004, 4004, 4004, 4004, 4004));
        assertTrue(play.LoadState(4));
        LaunchTest.idleUntil(() -> client.answers.size() == 1);
        settle();
        assertNull(snapshot());
        assertEquals(1, client.answers.size());
        assertEquals("[]", calls.toString());
        assertEquals("x", new String(client.snapshots.get("save_name")));
        client.answers.clear();
        // An unreadable snapshot makes the load report status 4002.
        Snapshot.unreadable = true;
        assertTrue(play.LoadState(5));
        await("load failed 4002");
    }

    @Test public void aCompletedQuestIsClaimedAndReported() throws Exception {
        connect();
        // Completing the quest claims its milestone, recorded as "q1/m1", and sends the
        // milestone's reward bytes to the engine as text.
        Games.Quests.complete(client, new Quest("q1", new Milestone("m1", "{\"gems\":5}".getBytes("UTF-8"))));
        await("quest {\"gems\":5}");
        assertEquals("[q1/m1]", client.claims.toString());
    }

    @Test public void destroyEndsTheConnectionAndAnyRetry() throws Exception {
        connect();
        play.Destroy();
        assertFalse(client.connected);
        // After Destroy this completion reaches neither a claim nor a callback.
        Games.Quests.complete(client, new Quest("q1", new Milestone("m1", new byte[0])));
        play = new SIFGooglePlay(7);
        GoogleAuthUtil.offline = 1;
        // offline = 1 makes the first token fetch fail; the retry is due after the Destroy that is
        // scheduled at one second.
        play.RefreshToken(); // its fetch fails and retries after this Destroy
        new Handler(Looper.getMainLooper()).postDelayed(play::Destroy, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LaunchTest.idleUntil(() -> GoogleAuthUtil.offline == 0);
        settle();
        // A task queued on the render thread shows that it still runs; after its "alive" is
        // removed, the list must be empty.
        MabActivity.getInstance().runOnRenderThread(() -> calls.add("alive"));
        await("alive");
        assertEquals("[][]", calls + "" + client.claims);
        // A fresh instance gives teardown's Destroy something to end.
        play = new SIFGooglePlay(7);
    }

    @Test public void friendsAreGatheredOverAllPagesAndShared() throws Exception {
        connect();
        for (int i = 0; i < 7; i++) client.people.add(new com.google.android.gms.plus.model.people.Person("p" + i, i == 6 ? null : "P" + i, "u" + i));
        play.GetFriendsList();
        // The signed-in player comes first, followed by all seven people across every page. The
        // missing name is passed on as null, and eight URLs are sent.
        await("friends [player, p0, p1, p2, p3, p4, p5, p6][Player, P0, P1, P2, P3, P4, P5, null]8");
        play.SendAppRequest("p3", "join me");
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("join me", share.getStringExtra(Intent.EXTRA_TEXT));
        // The shared link points at the package's store id.
        assertTrue(share.getExtras().get("content_url").toString().endsWith("?id=com.galvarex.bbl"));
        assertEquals("[p3]", share.getStringArrayListExtra("recipients").toString());
    }

    @Test public void tokenRefreshBacksOffAndResets() throws Exception {
        GoogleAuthUtil.offline = 1;
        play.RefreshToken();
        settle();
        // The failed fetch does not retry before one second of main-looper time has passed.
        assertEquals(1, GoogleAuthUtil.offline);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LaunchTest.idleUntil(() -> GoogleAuthUtil.offline == 0);
        // After the failed retry the delay has grown to 4; two more seconds bring a token, and a
        // success resets the delay to 1.
        LaunchTest.idleUntil(() -> delay() == 4);
        assertEquals(4, delay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LaunchTest.idleUntil(() -> calls.size() > 0);
        assertTrue(calls.remove(0).startsWith("token token-"));
        assertEquals(1, delay());
        for (int i = 0; i < 7; i++) play.RefreshToken();
        // Starting from 1, seven calls in a row leave the delay at 64.
        assertEquals(64, delay());
    }

    /**
     * Gives background threads 100 ms to post their work, then runs everything queued on the main
     * looper.
     */
    void settle() throws Exception { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Reflection errors are wrapped as unchecked exceptions so these helpers can be used inside
     * lambdas.
     */
    Object snapshot() { try { return field("snapshot"); } catch (Exception e) { throw new RuntimeException(e); } }

    int delay() { try { return (Integer) field("token_refresh_delay"); } catch (Exception e) { throw new RuntimeException(e); } }

    /**
     * Results with request codes 909 and 911 report login true on RESULT_OK and login false on
     * RESULT_CANCELED. A RESULT_OK for 910 reports nothing and leaves the token delay at 2.
     */
    @Test public void activityResultsTakeTheirBranches() throws Exception {
        assertFalse(play.Connect(true));
        act.onActivityResult(909, Activity.RESULT_OK, null);
        await("login true");
        act.onActivityResult(909, Activity.RESULT_CANCELED, null);
        await("login false");
        act.onActivityResult(911, Activity.RESULT_OK, null);
        await("login true");
        act.onActivityResult(911, Activity.RESULT_CANCELED, null);
        await("login false");
        act.onActivityResult(910, Activity.RESULT_OK, null);
        assertEquals(2, delay());
    }
}
