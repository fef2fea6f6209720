/*
 * Checks MabIAPManager against an in-process billing service. ShadowIAP replaces the native
 * onPurchaseFinished with a recorder, and Paid, bound to the Play Store billing intent, returns
 * prepared bundles and logs each argument it gets. Setup launches the activity through LaunchTest
 * and draws two frames; tests then build the manager through its private long constructor, as the
 * engine does, call its queries and feed activity results. Results reach the recorder only when
 * further frames are drawn, so tests call onDrawFrame by hand, and after each test the private
 * Destroy runs if a manager was made.
 */
package com.galvarex.iapgoogle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.a.a.a.a_2;
import com.galvarex.LaunchTest;
import com.galvarex.MabActivity;
import com.galvarex.MabRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MabIAPManagerTest.ShadowIAP.class)
public class MabIAPManagerTest {

    /** Records what reaches the engine's onPurchaseFinished. */
    @Implements(MabIAPManager.class)
    public static class ShadowIAP {
        /**
         * Each entry is the object value, request code, result and bundle, in arrival order;
         * launch() clears the list before each test.
         */
        static final List<Object[]> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void onPurchaseFinished(long object, int request, int result, Bundle bundle) {
            calls.add(new Object[] {object, request, result, bundle});
        }
    }

    /** A billing service that only this test binds: answers paid, records what it is asked. */
    static class Paid extends a_2.a_3 {
        final List<Object> asked = new ArrayList<>();
        Bundle buy = new Bundle(), skus = new Bundle(), owned = new Bundle();

        /**
         * Each overload logs one argument so queriesPassTheServiceAnswers can check the order: the
         * type for the support query, the sku list for details, the sku for a buy, the
         * continuation token for purchases and the purchase token for consume.
         */
        public int a(int v, String pkg, String type) { asked.add(type); return 0; }
        public Bundle a(int v, String pkg, String type, Bundle list) { asked.add(list.getStringArrayList("ITEM_ID_LIST")); return skus; }
        public Bundle a(int v, String pkg, String sku, String type, String payload) { asked.add(sku); return buy; }
        public Bundle a(int v, String pkg, String type, String token) { asked.add(token); return owned; }
        public int b(int v, String pkg, String token) throws RemoteException {
            // consumePurchase(null) reaches this throw and answers -1.
            if (token == null) throw new RemoteException();
            asked.add(token); return 0;
        }
    }

    ActivityController<?> controller;
    MabActivity activity;
    MabRenderer renderer;
    MabIAPManager iap;
    Paid paid = new Paid();
    /**
     * A proxy GL10 whose methods all return null; the renderer is driven with it directly on the
     * test thread rather than through a GL thread.
     */
    final GL10 gl = (GL10) java.lang.reflect.Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (p, m, a) -> null);

    /**
     * Both helpers reach private members by their declared name, and call() needs the exact
     * parameter types.
     */
    static Object call(Class<?> c, Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static Object field(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Before
    public void launch() throws Exception {
        ShadowIAP.calls.clear();
        LaunchTest.mountStorage(1L << 16);
        LaunchTest.putExpansionFile(new byte[1024]);
        controller = LaunchTest.launch();
        activity = (MabActivity) controller.get();
        LaunchTest.idleUntil(() -> activity.getContentLayout() != null);
        // The private renderer is read out of mGLView so frames can be drawn by hand.
        Object view = field(MabActivity.class, activity, "mGLView");
        renderer = (MabRenderer) field(view.getClass(), view, "mRenderer");
        renderer.onDrawFrame(gl); // splash
        renderer.onDrawFrame(gl); // graphics initialised: the next frames are regular ones
    }

    @After
    public void destroy() throws Exception {
        // purchaseRunsFromBuyIntentToEngine has already called Destroy twice, so on that test this
        // is the third call on the same manager.
        if (iap != null) call(MabIAPManager.class, iap, "Destroy", new Class<?>[0]);
    }

    /** Plays the engine: creates the manager, the way the engine does, with the given service bound. */
    MabIAPManager create(boolean bindPaid) throws Exception {
        if (bindPaid) {
            // Only this action with the Play Store package is answered with Paid; without it
            // nothing binds, and every query answers -1 or null.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "Billing"), paid);
        }
        java.lang.reflect.Constructor<MabIAPManager> c = MabIAPManager.class.getDeclaredConstructor(long.class);
        c.setAccessible(true);
        // 42 comes back as the first value of each onPurchaseFinished record.
        iap = c.newInstance(42L);
        // Idling delivers the service connection before any query is made.
        shadowOf(Looper.getMainLooper()).idle();
        return iap;
    }

    ShadowActivity.IntentSenderRequest awaitLaunch() throws InterruptedException {
        ShadowActivity shadow = shadowOf((Activity) activity);
        // Polls up to 500 times, 10 ms apart, so about 5 seconds, because the launch is queued on
        // the render thread rather than made at once.
        for (int i = 0; i < 500 && shadow.getLastIntentSenderRequest() == null; i++) Thread.sleep(10);
        return shadow.getLastIntentSenderRequest();
    }

    @Test
    public void purchaseRunsFromBuyIntentToEngine() throws Exception {
        create(true);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, new Intent("buy"), 0);
        paid.buy.putParcelable("BUY_INTENT", pending);
        assertEquals(0, iap.getBuyIntent(7, "gems"));
        ShadowActivity.IntentSenderRequest launched = awaitLaunch();
        assertEquals(pending.getIntentSender(), launched.intentSender);
        assertEquals(7, launched.requestCode);

        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{}");
        // onActivityResult delivers nothing by itself; after two frames exactly one record
        // arrives, with 42, request 7 and result 0 for RESULT_OK.
        activity.onActivityResult(7, Activity.RESULT_OK, data);
        assertTrue(ShadowIAP.calls.isEmpty());
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(1, ShadowIAP.calls.size());
        Object[] got = ShadowIAP.calls.get(0);
        assertEquals(Arrays.asList(42L, 7, 0), Arrays.asList(got[0], got[1], got[2]));
        assertEquals("{}", ((Bundle) got[3]).getString("INAPP_PURCHASE_DATA"));

        call(MabIAPManager.class, iap, "Destroy", new Class<?>[0]);
        call(MabIAPManager.class, iap, "Destroy", new Class<?>[0]);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Two Destroy calls plus the activity's destroy leave exactly one unbound connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void noPlayStoreAnswersUnpaid() throws Exception {
        create(false);
        assertEquals(-1, iap.isBillingSupported());
        assertNull(iap.getSkuDetails(new String[] {"gems"}));
        assertEquals(-1, iap.getBuyIntent(7, "gems"));
        assertNull(iap.getPurchases(null));
        assertEquals(-1, iap.consumePurchase("token"));
    }

    @Test
    public void queriesPassTheServiceAnswers() throws Exception {
        create(true);
        assertEquals(0, iap.isBillingSupported());
        assertSame(paid.skus, iap.getSkuDetails(new String[] {"gems", "coins"}));
        assertSame(paid.owned, iap.getPurchases("next"));
        assertEquals(0, iap.consumePurchase("token"));
        assertEquals(-1, iap.consumePurchase(null)); // the service throws RemoteException
        assertEquals(Arrays.asList("inapp", Arrays.asList("gems", "coins"), "next", "token"), paid.asked);
    }

    @Test
    public void buyIntentResponseCodes() throws Exception {
        create(true);
        // RESPONSE_CODE is accepted as an int or a long, and a String value makes getBuyIntent
        // throw; this test ends with no intent sender launched.
        paid.buy.putInt("RESPONSE_CODE", 7);
        assertEquals(7, iap.getBuyIntent(1, "gems"));
        paid.buy.putLong("RESPONSE_CODE", 5L);
        assertEquals(5, iap.getBuyIntent(1, "gems"));
        paid.buy.putString("RESPONSE_CODE", "0");
        try {
            iap.getBuyIntent(1, "gems");
            fail();
        } catch (RuntimeException expected) {
        }
        java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
        activity.runOnRenderThread(queued::countDown); // runs after any launch queued before it
        assertTrue(queued.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertNull(shadowOf((Activity) activity).getLastIntentSenderRequest());
    }

    @Test
    public void activityResultsReachTheEngineMapped() throws Exception {
        create(true);
        paid.buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent("buy"), 0));
        iap.getBuyIntent(9, "gems");
        // A result for another request code, and a result with null data, give no record even
        // after a frame.
        activity.onActivityResult(8, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(9, Activity.RESULT_OK, null);
        renderer.onDrawFrame(gl);
        assertTrue(ShadowIAP.calls.isEmpty());
        // RESULT_CANCELED reaches the engine as 1 and RESULT_FIRST_USER as 2, each after a single
        // frame.
        int[][] cases = {{Activity.RESULT_CANCELED, 1}, {Activity.RESULT_FIRST_USER, 2}};
        for (int[] c : cases) {
            activity.onActivityResult(9, c[0], new Intent());
            renderer.onDrawFrame(gl);
            assertEquals(c[1], ShadowIAP.calls.remove(0)[2]);
        }
    }
}
