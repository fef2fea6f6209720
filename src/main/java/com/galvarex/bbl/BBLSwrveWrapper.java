/*
 * Keeps a native object handle and offers a set of calls that have no effect here: event,
 * purchase, property and lifecycle calls return without doing anything. Each Get* method returns
 * its alt argument whatever the key or resource index. The constructor registers the object with
 * the activity's destroy, pause and resume events. Destroy only zeroes the handle, leaving those
 * three registrations in place.
 */
package com.galvarex.bbl;

import com.galvarex.MabActivity;

import java.util.Map;

public class BBLSwrveWrapper
{
    private long thiz = 0;

    private class SResource
    {
        public Map<String, String> config = null;
    };

    /**
     * Indexes into swrve_resources that line up with swrve_resource_names: 0 for the first name, 1
     * for the second. NUM_SWRVE_RESOURCES sizes swrve_resources.
     */
    private static final int SWRVE_RESOURCE_CONFIG = 0;
    private static final int SWRVE_RESOURCE_AB_GROUP = 1;
    private static final int NUM_SWRVE_RESOURCES = 2;

    private static final String[] swrve_resource_names =
        { "fkfg2_config", "fkfg2_ab_group" };

    /**
     * Elements start null, and nothing here creates SResource entries.
     */
    private SResource[] swrve_resources = new SResource[NUM_SWRVE_RESOURCES];

    public BBLSwrveWrapper( long object )
    {
        thiz = object;
        // The strings match the OnDestroy, OnPause and OnResume methods below, so renaming those
        // methods means changing these strings too.
        MabActivity.OnDestroy.add( this, "OnDestroy" );
        MabActivity.OnPause.add( this, "OnPause" );
        MabActivity.OnResume.add( this, "OnResume" );
    }
    
    public void Init( final String api_key, final String app_id, final int user_id )
    {   
    }
    
    public void Destroy()
    {
        thiz = 0;
    }
    
    public void OnResume()
    {
    }
    
    public void OnPause()
    {   
    }
    
    public void OnDestroy()
    {   
    }

    public void UpdateUserProperty( final String key, final String value )
    {
    }
    
    public void Event( final String event_name )
    {   
    }
    
    public void EventWithInfo( final String event_name, final String key_value_pair )
    {   
    }
    
    public void EventWithParams( final String event_name, final String key_value_pairs )
    {
    }
    
    public void Purchase( final String item_name, final String currency, final int cost, final int quantity )
    {
    }
    
    public void CurrencyGiven( final String currency, final float quantity )
    {
    }
    
    /**
     * Returns alt unchanged, and key and resourceIndex are not read; for example, alt 1.5 gives
     * 1.5 for any key. GetBool, GetInt and GetString behave the same way.
     */
    public float GetFloat( final String key, final int resourceIndex, final float alt )
    {
        return alt;
    }
    
    public boolean GetBool( final String key, final int resourceIndex, final boolean alt )
    {
        return alt;
    }
    
    public int GetInt( final String key, final int resourceIndex, final int alt )
    {
        return alt;
    }
    
    public String GetString( final String key, final int resourceIndex, final String alt )
    {
        return alt;
    }

    public void OnLoaded()
    {
    }

    public void GetUserResources()
    {
    }

    private Map<String, String> LoadResources( Map<String, Map<String, String>> resourceMap, String asset )
    {
        return null;
    }

    private Map<String, String> GetResource( final int resourceIndex )
    {
        return swrve_resources[resourceIndex].config;
    }
    
    private native void nativeResourcesOnLoaded( long object );
}
