/*
 * Hosts the game activity: it creates the Facebook helper and Kiip hooks, caches the clipboard
 * manager and version name, and forwards lifecycle calls and activity results to the Facebook and
 * social-share helpers. A launching VIEW intent is forwarded to nativeHandleURLRequest on the
 * render thread; url_pending and url_handled make sure this happens once, deferred to
 * StartApplication if the render thread is not ready. The storage permission flow
 * (RequestPermissions, onRequestPermissionsResult, OpenSettings, CheckPermissions) ends each time
 * by posting nativeOnPermissionCheckComplete with a single granted flag to the render thread.
 */
package com.galvarex;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.util.initUI;

public class SIFActivity extends MabActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
{
	
	/**
	 * Holds "1.0" until onCreate reads the package versionName, so GetVersionName returns "1.0" if
	 * called before then.
	 */
	static String version_name = "1.0";
	
	/**
	 * Created in onCreate; the lifecycle overrides call it without a null check, so they rely on
	 * onCreate having run first.
	 */
	private SIFFacebook facebook = null;
	private SIFSocialShare social = null;
	private ClipboardManager clipboard = null;

    /**
     * Requested and checked as one set; a single missing or denied entry makes the whole check
     * report false.
     */
    private String[] permissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Marks the return from the app settings screen in onActivityResult. It must not match any
     * other request code in use, including SIFSocialShare.SHARE_PHOTO_REQUEST.
     */
    private int permissionsActivityRequestCode = 57635;

    // Native functions
	public native void nativeHandleURLRequest(String request, String SIFHashID, String SIFHashValue);
    public native void nativeOnPermissionCheckComplete(boolean isEnabled);
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Cached here so Natives.GetClipboardContents can read it through getClipboardManager.
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		facebook = new SIFFacebook(this, savedInstanceState);
		SIFKiip.onCreate(this, savedInstanceState);

		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version_name = pInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			MabLog.msg(e.getMessage());
		}
		MabLog.msg("Version Name: " + version_name);

        new initUI(this);
	}
	
	public void setSocialShare(SIFSocialShare social)
	{
		this.social = social;
	}
	
	public ClipboardManager getClipboardManager()
	{
		return this.clipboard;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A return from the app settings screen re-checks permissions, since the user may have
		// changed them there.
		if(requestCode == permissionsActivityRequestCode)
		{
			MabLog.msg("SIFActivity - Settings Intent Complete.");
			CheckPermissions();
		}
		else
		{
			if(requestCode != SIFSocialShare.SHARE_PHOTO_REQUEST) // SIFSocialShare.SHARE_PHOTO_REQUEST is not passed to Facebook
			{
				facebook.onActivityResult(requestCode, resultCode, data);
			}
			
			if(social != null)
			{
				// Receives every non-settings result, including SHARE_PHOTO_REQUEST; stays null
				// until setSocialShare is called.
				social.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		facebook.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		facebook.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		facebook.onResume();
        // Pending local notifications are cleared whenever the activity comes to the foreground.
        MabLocalPushNotification.CancelAllNotifications();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// getIntent() keeps returning the launching intent; ProcessIntent forwards its VIEW link
		// once only.
		ProcessIntent();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		facebook.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		facebook.onDestroy();
	}

	// Version Name
	public static String GetVersionName()
	{
        return version_name;
    }
	
	public SIFFacebook getFacebook()
	{
		return facebook;
	}



    /**
     * Pending means the render thread refused the post; handled means the URL was posted. For
     * example onStart before the GL view gives pending=true, handled=false, then StartApplication
     * posts it and sets pending=false, handled=true.
     */
    private boolean url_pending = false;
    private boolean url_handled = false;

    @Override
    protected void StartApplication()
    {
        super.StartApplication();
        if (url_pending)
            ProcessIntent();
    }

    // Called from onStart to process intent parameters
    private void ProcessIntent()
    {
    	Intent launchingIntent = getIntent();
    	
		MabLog.msg("SIFActivityDeepLinking Test - ProcessIntent()" + Intent.ACTION_VIEW);        
		
		if (!url_handled && Intent.ACTION_VIEW.equals(launchingIntent.getAction()))
    	{
            Uri data = launchingIntent.getData();
            final String url = launchingIntent.getDataString();           
            
            // The native handler runs on the render thread with empty hash arguments. Before
            // StartApplication there is no GL view yet, so StartApplication forwards it then.
            url_pending = !runOnRenderThread(new Runnable(){
                public void run() {
               	 nativeHandleURLRequest(url, "", ""); 
                }});
            // Handled is set only after a successful post, so a refused post lets StartApplication
            // or a later onStart try again.
            url_handled = !url_pending;
    	}
    }	
    
    public SharedPreferences getDefaultSharedPreferences()
    {
    	return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /// Permissions
    public void RequestPermissions()
    {
        MabLog.msg("SIFActivity - Asking for permissions.");
        // Request code 0 must match the case handled in onRequestPermissionsResult.
        android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults)
    {
        // Only request code 0 is handled; results for any other code are ignored.
        switch (requestCode)
        {
            case 0:
            {
                if (grantResults.length > 0)
                {

                    for(int i = 0; i < grantResults.length; i++)
                    {
                        // The first denied entry posts false and returns, so native code gets
                        // exactly one callback per result.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            // If the user denied ANY permissions we return false
                            MabActivity.getInstance().runOnRenderThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nativeOnPermissionCheckComplete(false);
                                }
                            });
                            return;
                        }
                    }

                    // If we reach here we got all permissions granted
                    MabActivity.getInstance().runOnRenderThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            nativeOnPermissionCheckComplete(true);
                        }
                    });

                }
                else
                {
                    // The permission request was canceled. Assume false
                    MabActivity.getInstance().runOnRenderThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            nativeOnPermissionCheckComplete(false);
                        }
                    });
                }
            }
        }
    }

    public void OpenSettings()
    {
        Intent editIntent = new Intent();
        editIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        editIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI opens this app's details page, and the result returns to
        // onActivityResult with permissionsActivityRequestCode.
        editIntent.setData(Uri.parse("package:" + this.getApplicationContext().getPackageName()));
        editIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        MabLog.msg("SIFActivity - Launching settings intent.");
        startActivityForResult(editIntent, permissionsActivityRequestCode);
    }

    public void CheckPermissions()
    {
        boolean permissionsArePresent = true;
        MabLog.msg("SIFActivity - Checking Permissions.");
            // Stops at the first permission not granted; the result is posted to the render thread
            // whether it is true or false.
            for(int i = 0; i < permissions.length; i++)
            {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissions[i]) !=
                        PackageManager.PERMISSION_GRANTED)
                    {
                        permissionsArePresent = false;
                        break;
                }
            }

        final boolean granted = permissionsArePresent;

        MabLog.msg("Permissions granted state: " + granted);

        MabActivity.getInstance().runOnRenderThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnPermissionCheckComplete(granted);
            }
        });

    }

    /**
     * Returns true when any permission has no rationale to show; Android reports that both after
     * the user chose not to be asked again and before the first request.
     */
    public boolean AlwaysDeny()
    {
        boolean showRationale = true;

        for(int i = 0; i < permissions.length; i++)
        {
            boolean should_show_permission_rationale = shouldShowRequestPermissionRationale(permissions[i]);
            if (!should_show_permission_rationale)
            {
                showRationale = false;
                break;
            }
        }

        return !showRationale;
    }
}
