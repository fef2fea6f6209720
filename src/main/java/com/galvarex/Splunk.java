/*
 * Runs Mint crash-reporting sessions for the current activity. The constructor initialises Mint
 * and opens a session on the UI thread, then subscribes to resume and stop events, so the session
 * closes on stop and reopens on resume.
 */
package com.galvarex;

import com.splunk.mint.Mint;

public class Splunk
{
    private boolean session_started = false;

    public Splunk(final String api_key)
    {
        final Splunk splunk = this;

        MabActivity.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                MabActivity activity = MabActivity.getInstance();
                Mint.disableNetworkMonitoring();   // stop it checking network status.
                Mint.initAndStartSession(activity, api_key);
                session_started = true;

                // The handlers are registered only after init has run, so stop and resume events
                // that come earlier are not seen.
                MabActivity.OnResume.add(splunk, "OnResumed");
                MabActivity.OnStop.add(splunk, "OnStop");
            }
        });
    }

    public void LeaveBreadcrumb(final String breadcrumb)
    {
        MabActivity.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Mint.leaveBreadcrumb(breadcrumb);
            }
        });
    }

    public void OnResumed()
    {
        if (!this.session_started)
        {
            Mint.startSession(MabActivity.getInstance());
            this.session_started = true;
        }
    }

    public void OnStop()
    {
        if (this.session_started)
        {
            this.session_started = false;
            Mint.closeSession(MabActivity.getInstance());
        }
        // Flushes on every stop, even when no session was open.
        Mint.flush();
    }
}
