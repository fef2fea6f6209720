/*
 * Wraps BugSense crash reporting: the constructor starts a session on the UI thread, then
 * registers this object with MabActivity's OnResume and OnStop lists under the names of its two
 * handlers. Stopping closes any open session and then flushes; resuming reopens a session. The
 * session_started flag keeps a session from being closed or started twice.
 */
package com.galvarex;

import com.bugsense.trace.BugSenseHandler;

public class BugSense
{
	private boolean session_started = false;
	
    public BugSense(final String api_key)
    {
    	// Needed because this inside the Runnable refers to the Runnable, not the BugSense object.
    	final BugSense sense = this;
        MabActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                BugSenseHandler.initAndStartSession(MabActivity.getInstance(), api_key);
                // The flag is set before the handlers are registered, so a resume that follows
                // does not start a second session.
                session_started = true;
                MabActivity.OnResume.add(sense, "OnResumed");
                MabActivity.OnStop.add(sense, "OnStop");
            }

        });
    }
    
    public void OnStop() {
    	//close session if running, then always flush
    	if (session_started) 
    	{
    		session_started = false;
    		BugSenseHandler.closeSession(MabActivity.getInstance());
    	}
    	BugSenseHandler.flush(MabActivity.getInstance());
    	
    }
    
    public void OnResumed() {
    	//reopen session
    	if (!session_started)
    	{
    		BugSenseHandler.startSession(MabActivity.getInstance());
    		session_started = true;
    	}
    }
    
    public void LeaveBreadcrumb(final String breadcrumb) {
        MabActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                BugSenseHandler.leaveBreadcrumb(breadcrumb);
            }

        });
    }
}
