/*
 * Shows a preference screen built from the resource id found in the app's manifest meta-data. When
 * the app has no meta-data, metaData is null, so getInt throws NullPointerException, which is
 * caught and logged, leaving the screen with no preferences.
 */
package com.galvarex.bbl;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galvarex.MabLog;

/**
 * Preference screen whose XML resource id is read from the com.galvarex.PREFERENCES manifest
 * meta-data entry.
 */
public class BBLSettingsActivity extends PreferenceActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        try
        {
            // Looking up the app's own package still requires catching the checked
            // NameNotFoundException.
            ApplicationInfo app = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA );
            Bundle bundle = app.metaData;
            addPreferencesFromResource( bundle.getInt("com.galvarex.PREFERENCES") );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            MabLog.msg( "Failed to load meta-data, NameNotFound: " + e.getMessage() );
        }
        catch( NullPointerException e )
        {
            MabLog.msg( "Failed to load meta-data, NullPointer: " + e.getMessage() );
        }
    }
}
