/*
 * Launches SIFActivity, then calls the Apsalar, BugSense, Splunk and Swrve wrappers and checks
 * what each one writes to the log under its own tag. Activity lifecycle changes close the crash
 * reporters' sessions and start them again, and the Swrve getters are checked to return the
 * default passed in.
 */
package com.galvarex;

import static org.junit.Assert.*;

import android.os.Bundle;
import com.galvarex.bbl.BBLSwrveWrapper;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Apsalar events, BugSense and Splunk sessions, and the Swrve wrapper's fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class SIFAnalyticsTest {

    /**
     * Returns the controller so a test can step the activity through its lifecycle.
     */
    static ActivityController<SIFActivity> launch() throws Exception {
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[64]);
        return LaunchTest.launch();
    }

    /**
     * Message texts for one tag, in the order they were logged.
     */
    static List<String> log(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Test public void apsalarSendsEachEventKindWithItsJson() throws Exception {
        launch();
        AnalyticsProvider apsalar = new ApsalarAnalyticsProvider();
        apsalar.Init("key", "secret");
        apsalar.StartSession();
        apsalar.Event("plain", "c");
        apsalar.EventWithJSONArg("json", new JSONObject("{\"a\":[1,2]}"), "c");
        apsalar.EventWithFloatArg("float", "f", 1.5f, "c");
        apsalar.EventWithIntArg("int", "i", 7, "c");
        apsalar.EventWithStringArg("string", "s", "x", "c");
        Bundle bundle = new Bundle();
        bundle.putInt("level", 3);
        apsalar.EventWithBundle("bundle", bundle);
        apsalar.UnregisterReceiver();
        apsalar.EndSession();
        // Each event logs its argument as JSON, for example EventWithIntArg("int", "i", 7) gives
        // {"i":7}. The end line counts the six events but not the session start.
        assertEquals(Arrays.asList("session key", "event plain {}", "event json {\"a\":[1,2]}", "event float {\"f\":1.5}",
                "event int {\"i\":7}", "event string {\"s\":\"x\"}", "event bundle {\"level\":3}", "receiver unregistered",
                "end key after 6 events"), log("Apsalar"));
    }

    @Test public void crashReportersFollowTheActivityAndSwrveAnswersFallbacks() throws Exception {
        ActivityController<SIFActivity> controller = launch();
        BugSense bugSense = new BugSense("bs");
        Splunk splunk = new Splunk("mint");
        BBLSwrveWrapper swrve = new BBLSwrveWrapper(5);
        swrve.Init("key", "app", 1);
        bugSense.LeaveBreadcrumb("level 1");
        splunk.LeaveBreadcrumb("level 1");
        // The stop closes each session and flushes the breadcrumbs left so far, and the restart
        // opens a new one, so "session started" appears twice.
        controller.pause().stop().restart().resume();
        assertEquals(Arrays.asList("session started bs", "breadcrumb level 1", "session closed bs",
                "flushed [level 1]", "session started bs"), log("BugSense"));
        String started = "session started mint network=false";
        // Splunk logs under the tag "Mint", and its start line reports network=false.
        assertEquals(Arrays.asList(started, "breadcrumb level 1", "session closed mint", "flushed [level 1]", started), log("Mint"));
        // Each getter answers with its last argument.
        assertEquals(1.5f, swrve.GetFloat("speed", 0, 1.5f), 0);
        assertTrue(swrve.GetBool("on", 1, true));
        assertEquals(7, swrve.GetInt("count", 0, 7));
        assertEquals("alt", swrve.GetString("name", 1, "alt"));
    }
}
