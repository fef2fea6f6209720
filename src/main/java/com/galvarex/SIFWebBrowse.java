/*
 * Opens URLs in whichever app handles ACTION_VIEW for them, and can check beforehand whether any
 * such app exists.
 */
package com.galvarex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class SIFWebBrowse
{
	public void LaunchWebBrowserWithURL(String url) 
	{		
		MabLog.msg("Launch web browser with URL called in Java class WebBrowse");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));	
		MabActivity.getInstance().startActivity(intent);
	}
	
	public boolean CanOpenURL(String url)
	{
		MabLog.msg("Can open URL called in Java class WebBrowse");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));		
		PackageManager packageManager = MabActivity.getInstance().getBaseContext().getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
		// startActivity needs, so an empty list means the launch would find no handler.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;		
	}
}
