/*
 * Sets up the PlayHaven SDK: Initialise configures it with the app token and secret, sends an open
 * request, and turns on verbose SDK logging when asked. A PlayHavenException from any of these
 * steps is only logged, and Initialise returns normally either way.
 */
package com.galvarex;

import android.util.Log;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.OpenRequest;

public class SIFPlayHaven
{
    public SIFPlayHaven(long p_thiz)
    {
        thiz = p_thiz;
        activity = MabActivity.getInstance();
    }
    
    public void Destroy()
    {
        thiz = 0;
    }    
    
	public void Initialise(String appToken, String appSecret, boolean logging, boolean fullscreen)
	{
		MabLog.msg( "SIFPlayHaven.java - Initialise,   appToken = " + appToken );
		
		this.fullscreen = fullscreen;
        try 
        {
            PlayHaven.configure(activity, appToken, appSecret);
            // Sent only after configure succeeds; if configure throws, the open request and the
            // logging setup are both skipped.
            new OpenRequest().send(activity);
            
            if(logging)
        	{
        		PlayHaven.setLogLevel(Log.VERBOSE);
        	}
            
        } 
        catch (PlayHavenException e) 
        {
            MabLog.msg( "SIFPlayHaven.java - configuration failed!" );
        }
		
	}

	private MabActivity activity;
	private long thiz;
	private boolean fullscreen = false;
}
