/*
 * Robolectric tests for the MoPub banner and interstitial providers and for the PlayHaven
 * interstitial adapter that SIFPlayHaven sets up. Two shadows record each provider's static
 * callbacks in SIFIronSourceTest.calls, which is checked with its expect, and setUp launches the
 * activity through SIFIronSourceTest.start. Both shadows record "ready" and "shown", so a test
 * tells them apart only by which provider it drives. The adapter is reached by reflection, as
 * MoPub reaches it, and reports through a proxied listener that logs each call's method name into
 * a StringBuilder.
 */
package com.galvarex;

import static com.galvarex.SIFIronSourceTest.calls;
import static com.galvarex.SIFIronSourceTest.expect;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** MoPub banner and interstitial providers, the PlayHaven adapter and SIFPlayHaven. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SIFMoPubPlayHavenTest.BannerEngine.class, SIFMoPubPlayHavenTest.InterstitialEngine.class})
public class SIFMoPubPlayHavenTest {
    @Implements(SIFMoPubBannerProvider.class)
    public static class BannerEngine {
        @Implementation protected static void nativeBannerHidden(long t) { calls.add("hidden"); }
        @Implementation protected static void nativeBannerNotFilled(long t) { calls.add("notFilled"); }
        @Implementation protected static void nativeBannerReady(long t) { calls.add("ready"); }
        @Implementation protected static void nativeBannerShown(long t) { calls.add("shown"); }
    }

    @Implements(SIFMoPubInterstitialProvider.class)
    public static class InterstitialEngine {
        @Implementation protected static void nativeInterstitialClosed(long t) { calls.add("closed"); }
        @Implementation protected static void nativeInterstitialNoFill(long t) { calls.add("noFill"); }
        @Implementation protected static void nativeInterstitialReady(long t) { calls.add("ready"); }
        @Implementation protected static void nativeInterstitialRequested(long t) { calls.add("requested"); }
        @Implementation protected static void nativeInterstitialShown(long t) { calls.add("shown"); }
    }

    SIFActivity activity;
    float density;

    @Before
    public void setUp() throws Exception {
        activity = SIFIronSourceTest.start();
        density = activity.getResources().getDisplayMetrics().density;
    }

    MoPubView banner() {
        // The banner is taken to be the last child of the content layout, so nothing may be added
        // after it.
        RelativeLayout content = activity.getContentLayout();
        return (MoPubView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void bannerShowsAtBottomCentreAndHides() throws Exception {
        SIFMoPubBannerProvider provider = new SIFMoPubBannerProvider(29);
        provider.Initialise("banner-unit", true, false);
        provider.SetPosition(SIFMoPubBannerProvider.BANNER_BOTTOM_CENTER);
        SIFIronSourceTest.offUiThread(() -> provider.SetVisible(true));
        expect("ready", "shown");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner().getLayoutParams();
        // The cast to int truncates, unlike the Math.round used for the IronSource banner: at
        // density 1.33, 320 dp gives 425, not 426.
        assertEquals((int) (320 * density), lp.width);
        assertEquals((int) (50 * density), lp.height);
        // getRule returns RelativeLayout.TRUE, which is -1, for a set rule and 0 otherwise. The
        // AND is nonzero only when both rules are set: -1 & -1 = -1, while -1 & 0 = 0.
        assertNotEquals(0, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) & lp.getRule(RelativeLayout.CENTER_HORIZONTAL));
        // GetBannerHeight is in pixels as a float, compared within 0.01.
        assertEquals(50 * density, provider.GetBannerHeight(), 0.01f);
        assertTrue(provider.IsVisible());
        offUi(() -> provider.SetVisible(false)); // the UI thread removes it later, after this show:
        SIFIronSourceTest.offUiThread(() -> provider.SetVisible(true));
        // The hide queued by offUi runs only when offUiThread pumps the looper, so "hidden"
        // precedes the new show's "ready" and "shown".
        expect("hidden", "ready", "shown");
        assertTrue(provider.IsVisible());
        // Hiding and destroying in one off-UI call still produces the hidden callback, once the
        // next expect pumps the looper.
        offUi(() -> { provider.SetVisible(false); provider.Destroy(); });
        expect("hidden");
        assertFalse(provider.IsVisible());
    }

    /** Runs r on another thread, as the engine calls, so its UI work is posted. */
    static void offUi(Runnable r) throws Exception {
        // join, unlike SIFIronSourceTest.offUiThread, does not pump the main looper, so UI work r
        // posts stays queued until the next idle.
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    @Test
    public void tabletBannerAtTopLeftNotFilled() throws Exception {
        SIFMoPubBannerProvider provider = new SIFMoPubBannerProvider(29);
        // With an empty unit and these flags, the banner is sized 728 by 90 dp and reports
        // notFilled in place of ready and shown.
        provider.Initialise("", false, true);
        provider.SetPosition(SIFMoPubBannerProvider.BANNER_TOP_LEFT);
        SIFIronSourceTest.offUiThread(() -> provider.SetVisible(true));
        expect("notFilled");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner().getLayoutParams();
        assertEquals((int) (728 * density), lp.width);
        // Same TRUE-AND-TRUE check as the bottom-centre case, here for top and left alignment.
        assertNotEquals(0, lp.getRule(RelativeLayout.ALIGN_PARENT_TOP) & lp.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(90 * density, provider.GetBannerHeight(), 0.01f);
    }

    @Test
    public void interstitialLoadsShowsAndClosesLater() throws Exception {
        SIFMoPubInterstitialProvider provider = new SIFMoPubInterstitialProvider(29, "inter-unit", false);
        provider.PreloadAd();
        expect("requested", "ready");
        assertTrue(provider.IsAdReady());
        assertTrue(provider.ShowAd());
        expect("shown");
        // No close by 1900 ms on the looper clock; the next 100 ms brings it, so the close fires
        // at 2000 ms after the show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        expect("closed");
        // A closed interstitial cannot be shown again without another preload.
        assertFalse(provider.ShowAd());
    }

    @Test
    public void interstitialFailedLoadIsNoFill() throws Exception {
        SIFMoPubInterstitialProvider provider = new SIFMoPubInterstitialProvider(29, "", false);
        provider.PreloadAd();
        expect("requested");
        // The request is reported at once, but the no-fill only arrives after two seconds of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        expect("noFill");
        assertFalse(provider.IsAdReady());
    }

    @Test
    public void playHavenAdapterLoadsShowsAndIsDismissed() throws Exception {
        new SIFPlayHaven(29).Initialise("token", "secret", true, false);
        // MoPub's part: it makes the adapter by reflection and drives it with its own listeners.
        Class<?> type = Class.forName("com.mopub.mobileads.PlayHavenInterstitial");
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        // The no-arg constructor is not public, so setAccessible is needed before newInstance.
        Object adapter = make.newInstance();
        StringBuilder first = new StringBuilder(), second = new StringBuilder();
        Map<String, String> extras = Collections.singletonMap("placement", "more_games");

        // In MoPub's loadInterstitial(Context, listener, localExtras, serverExtras), an empty
        // server map has no placement, and the failure is reported synchronously.
        call(adapter, "loadInterstitial", activity, listener(second), Collections.emptyMap(), Collections.emptyMap());
        assertEquals("onInterstitialFailed ADAPTER_CONFIGURATION_ERROR;", second.toString());
        call(adapter, "loadInterstitial", activity, listener(first), Collections.emptyMap(), extras);
        // Loading with a placement completes asynchronously, so the test pumps the looper until
        // the listener logs something.
        LaunchTest.idleUntil(() -> first.length() > 0);
        assertEquals("onInterstitialLoaded;", first.toString());
        second.setLength(0);
        Object rejected = make.newInstance();
        // A second adapter loading the same placement while the first holds it fails with the same
        // configuration error.
        call(rejected, "loadInterstitial", activity, listener(second), Collections.emptyMap(), extras);
        assertEquals("onInterstitialFailed ADAPTER_CONFIGURATION_ERROR;", second.toString());
        call(rejected, "onInvalidate");

        call(adapter, "showInterstitial");
        assertEquals("onInterstitialLoaded;onInterstitialShown;", first.toString());
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // The PlayHaven screen is started for result, and the placementTag extra carries the
        // placement.
        assertEquals(59014, shown.requestCode);
        assertEquals("more_games", shown.intent.getStringExtra("placementTag"));
        // A result whose placementTag matches the shown placement is what makes the adapter report
        // dismissal.
        shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_OK, new Intent().putExtra("placementTag", "more_games"));
        assertEquals("onInterstitialLoaded;onInterstitialShown;onInterstitialDismissed;", first.toString());
        call(adapter, "onInvalidate");
    }

    static CustomEventInterstitial.CustomEventInterstitialListener listener(StringBuilder log) {
        // Each listener method appends its name, then a space and its first argument if it has
        // any, then ";". A failure therefore logs "onInterstitialFailed
        // ADAPTER_CONFIGURATION_ERROR;".
        return (CustomEventInterstitial.CustomEventInterstitialListener) Proxy.newProxyInstance(
                SIFMoPubPlayHavenTest.class.getClassLoader(),
                new Class<?>[] {CustomEventInterstitial.CustomEventInterstitialListener.class},
                (p, m, args) -> { log.append(m.getName()).append(args == null ? "" : " " + args[0]).append(';'); return null; });
    }

    static void call(Object target, String name, Object... args) throws Exception {
        // The parameter types come from MoPub's CustomEventInterstitial, which declares the
        // methods. getDeclaredMethod then finds the target class's own override, made accessible
        // because it is not public. If no method has the name, nothing is invoked.
        for (Method m : CustomEventInterstitial.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                Method impl = target.getClass().getDeclaredMethod(name, m.getParameterTypes());
                impl.setAccessible(true);
                impl.invoke(target, args);
            }
        }
    }
}
