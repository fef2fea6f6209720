/*
 * Launches SIFActivity and drives SIFFacebook the way the engine does, while a shadow records each
 * native callback as a string. The Facebook SDK classes keep static state that the tests set and
 * read: the active Session, and Request's friends, posts and revoked lists. Setup clears most of
 * it before every launch. expect waits for the callbacks and then clears them, so each step checks
 * only its own answers. Activities that SIFFacebook starts are read back with started(), and their
 * outcomes are sent through onActivityResult with the same request code.
 */
package com.galvarex;

import static android.app.Activity.RESULT_OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LikeView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** SIFFacebook as the engine calls it, its answers read where they reach the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SIFFacebookTest.Engine.class)
public class SIFFacebookTest {
    @Implements(SIFFacebook.class)
    public static class Engine {
        /**
         * Copy-on-write so callbacks from other threads can append while the test reads and
         * compares.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        @Implementation public void nativeOnFacebookLogIn(boolean ok) { calls.add("login " + ok); }
        @Implementation public void nativeOnFacebookInviteComplete(int n) { calls.add("invite " + n); }
        @Implementation public void nativeOnFacebookShareComplete(boolean ok) { calls.add("share " + ok); }
        @Implementation public void nativeOnFacebookFriendsListRecieved(String[] ids, String[] names) {
            calls.add("friends " + Arrays.toString(ids) + Arrays.toString(names));
        }
        @Implementation public void nativeOnFacebookUserDetailRecieved(String id, String token) { calls.add("user " + id + " " + token); }
        @Implementation public void nativeOnFacebookPermissionsGranted(boolean ok) { calls.add("perms " + ok); }
    }

    SIFActivity activity;
    SIFFacebook fb;

    @Before
    public void launch() throws Exception {
        // The SDK state is static and outlives each test, so it is reset before the activity is
        // launched.
        Session.setActiveSession(null);
        Request.friends.clear();
        Request.posts.clear();
        Engine.calls.clear();
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[64]);
        activity = LaunchTest.launch().get();
        LaunchTest.idleUntil(() -> activity.getContentLayout() != null);
        fb = activity.getFacebook();
    }

    /** Waits for the engine to hear exactly these calls. */
    void expect(String... want) throws Exception {
        // Waits for at least as many calls as wanted, then requires exactly those, in order, and
        // clears them for the next step.
        LaunchTest.idleUntil(() -> Engine.calls.size() >= want.length);
        assertEquals(asList(want), Engine.calls);
        Engine.calls.clear();
    }

    void login() throws Exception {
        fb.Authenticate(true);
        expect("login true");
    }

    /**
     * Idles the main looper first so a posted startActivityForResult has run. It returns null when
     * nothing was started and takes the intent off the list, so a second call sees the next one.
     */
    IntentForResult started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * With this package installed, posts go through an activity started for a result instead of a
     * Graph request, as the feed test shows.
     */
    void installApp() {
        PackageInfo app = new PackageInfo();
        app.packageName = FacebookDialog.APP;
        shadowOf(activity.getPackageManager()).installPackage(app);
    }

    /**
     * A GraphUser with only id and name set, which is all the friends list reports.
     */
    static GraphUser user(String id, String name) {
        GraphUser u = GraphObject.Factory.create(GraphUser.class);
        u.setProperty("id", id);
        u.setProperty("name", name);
        return u;
    }

    @Test
    public void signsInAndSendsTheUserDetail() throws Exception {
        login();
        assertTrue(fb.IsAuthenticated());
        String token = fb.GetAuthenticationToken();
        assertNotNull(token);
        fb.GetUserDetail();
        // The detail carries the user id together with the token in use.
        expect("user 1000 " + token);
    }

    @Test
    public void authenticateWithoutUiWithAnOpenSessionAndAfterLogout() throws Exception {
        fb.Authenticate(false);
        assertEquals(asList("login false"), Engine.calls); // at once, no earlier session
        Engine.calls.clear();
        login();
        fb.Authenticate(true);
        assertEquals(asList("login true"), Engine.calls); // an open session answers at once
        Engine.calls.clear();
        fb.Logout();
        assertFalse(fb.IsAuthenticated());
        assertNull(fb.GetAuthenticationToken());
        // After Logout the answer comes back through the looper, so it is awaited instead of read
        // at once.
        fb.Authenticate(false);
        expect("login false");
    }

    @Test
    public void validateAuthenticationSignsInAgainOnlyForARevokedToken() throws Exception {
        login();
        String token = fb.GetAuthenticationToken();
        fb.ValidateAuthentication();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, fb.GetAuthenticationToken()); // accepted: the session stays
        Request.revoked.add(token); // the user removed the game's access
        fb.ValidateAuthentication();
        expect("login true");
        // The second sign-in replaced the revoked token.
        assertNotEquals(token, fb.GetAuthenticationToken());
    }

    @Test
    public void friendsListAndAppRequest() throws Exception {
        Request.friends.addAll(asList(user("7", "Ann"), user("8", "Bob")));
        login();
        fb.GetFriendsList();
        // Ids and names arrive as parallel arrays, in the order the friends were added.
        expect("friends [7, 8][Ann, Bob]");
        fb.SendPlayAppRequest(new Bundle());
        expect("invite 2");
    }

    @Test
    public void postToFeedByFeedDialogThenByShareDialog() throws Exception {
        login();
        Bundle p = new Bundle();
        p.putString("name", "Level 3");
        fb.PostToFeed(p);
        expect("share true");
        // Without the app installed, the post is a Graph request to me/feed.
        assertEquals("me/feed", Request.posts.get(0).graphPath);

        installApp();
        fb.PostToFeed(p);
        IntentForResult s = started();
        assertEquals("Level 3", s.intent.getStringExtra("name"));
        // A result flagged DID_COMPLETE with a "post" gesture is reported as a successful share.
        activity.onActivityResult(s.requestCode, RESULT_OK, new Intent()
                .putExtra(FacebookDialog.DID_COMPLETE, true).putExtra(FacebookDialog.COMPLETION_GESTURE, "post"));
        expect("share true");
        fb.PostToFeed(p);
        // A result that carries an error extra is reported as a failed share.
        activity.onActivityResult(started().requestCode, RESULT_OK, new Intent().putExtra("error", "failed"));
        expect("share false");
    }

    @Test
    public void storiesWithAndWithoutImage() throws Exception {
        login();
        Bundle p = new Bundle();
        p.putString("object_name", "level");
        p.putString("object_url", "level3");
        p.putString("object_type", "game:level");
        p.putString("action", "game:beat");
        fb.PostStoryToFeed(p);
        assertNull(started()); // no app to present it
        installApp();
        // Alternates story and custom story; the image is added at i == 2 and stays in the bundle,
        // so rounds 2 and 3 carry one image.
        for (int i = 0; i < 4; i++) {
            if (i == 2) p.putParcelable("image", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
            if (i % 2 == 0) fb.PostStoryToFeed(p); else fb.PostCustomStoryToFeed(p);
            Intent it = started().intent;
            assertEquals("game:beat", it.getStringExtra("actionType"));
            assertEquals("level", it.getStringExtra("previewPropertyName"));
            // A plain story's action carries object_url ("level3"), and a custom story's carries
            // object_type ("game:level").
            assertTrue(it.getStringExtra("action").contains(i % 2 == 0 ? "level3" : "game:level"));
            assertEquals(i >= 2 ? 1 : 0, it.hasExtra("images") ? it.getParcelableArrayListExtra("images").size() : 0);
        }
    }

    @Test
    public void permissionsGrantedThroughActivityResults() throws Exception {
        login();
        assertFalse(fb.HasPublishPermissions());
        fb.AddPublishPermissions();
        IntentForResult r = started();
        // Permissions are requested through a Session.LOGIN activity, and a RESULT_OK with no data
        // is enough to grant them.
        assertEquals(Session.LOGIN, r.intent.getAction());
        activity.onActivityResult(r.requestCode, RESULT_OK, null);
        expect("perms true");
        assertTrue(fb.HasPublishPermissions());

        // a session signed in without user_friends
        Session.openActiveSession(activity, true, asList("public_profile"), (s, st, e) -> {});
        fb.AddUserFriendsPermission();
        r = started();
        // The permission is not granted until the activity result arrives.
        assertFalse(fb.HasUserFriendsPermission());
        activity.onActivityResult(r.requestCode, RESULT_OK, null);
        expect("perms true");
        assertTrue(fb.HasUserFriendsPermission());
        fb.AddUserFriendsPermission();
        assertNull(started()); // already granted: nothing asked
    }

    @Test
    public void publishSendsGraphPosts() throws Exception {
        login();
        Bundle story = new Bundle();
        story.putString("level", "level3");
        fb.PublishScore(1500);
        fb.PublishAchievement("ach1");
        fb.PublishStory("me/game:beat", story);
        fb.PublishCustomStory("me/game:win", story);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> paths = new ArrayList<>();
        for (Request r : Request.posts) paths.add(r.graphPath);
        // Posts go out in call order, and the score is sent as the string "1500".
        assertEquals(asList("me/scores", "me/achievements", "me/game:beat", "me/game:win"), paths);
        assertEquals("1500", Request.posts.get(0).parameters.getString("score"));
        assertEquals("ach1", Request.posts.get(1).parameters.getString("achievement"));
        // The custom story posts the caller's own bundle as its parameters.
        assertSame(story, Request.posts.get(3).parameters);
    }

    @Test
    public void likeButtonShownAndHidden() throws Exception {
        fb.ShowLikeButton("http://like.me");
        // The like button sits in a frame that is the content layout's first child. Its objectId
        // field is non-public, so it is read through reflection.
        ViewGroup frame = (ViewGroup) activity.getContentLayout().getChildAt(0);
        Field id = LikeView.class.getDeclaredField("objectId");
        id.setAccessible(true);
        assertEquals("http://like.me", id.get(frame.getChildAt(0)));
        fb.HideLikeButton();
        // Hiding removes the whole frame from the content layout.
        assertEquals(0, activity.getContentLayout().getChildCount());
    }
}
