/*
 * Collects device and app facts, advertising ID state, screen, memory and network checks, and
 * wraps stored-value, UI, clipboard, sharing and audio actions as private static methods. Most
 * methods reach the running activity through MabActivity.getInstance() and skip their work, or
 * return a default, when no instance exists. GetSystemInformation fills a fixed-position string
 * array and derives one slot through GetDeviceOdin1, SHA1 and convertToHex, which turn the Android
 * ID into a lowercase hex SHA-1 digest. The Get/Set Stored methods pass keys and values straight
 * to SIFStoredValues and keep no state here.
 */
package com.galvarex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;

public class Natives
{
    /**
     * Returns SYSINFO_COUNT strings, each at its _SystemInformation index, so readers depend on
     * these positions. Entries can be null; the version and Android ID slots are filled only when an
     * activity instance exists, and without one the ADB slot is "0".
     */
    private static String [] GetSystemInformation()
    {
        // Indices of the returned system information array
        final class _SystemInformation
        {
            public final static int SYSINFO_OS_VERSION = 0;              // OS Version
            public final static int SYSINFO_VERSION_INCREMENT = 1;       // OS Version Incremental as a string (android specific)
            public final static int SYSINFO_SDK_VERSION = 2;             // OS SDK Version (android specific)
            public final static int SYSINFO_DEVICE = 3;
            public final static int SYSINFO_MODEL = 4;
            public final static int SYSINFO_FINGERPRINT = 5;
            public final static int SYSINFO_COUNTRY = 6;                 // 2 digit country code
            public final static int SYSINFO_DATE_TIME = 7;               // current date and time as a string in a specific format
            public final static int SYSINFO_VERSON_NAME = 8;             // game version number
            public final static int SYSINFO_ODIN1 = 9;                   // SHA-1 of the Android ID, or the build fingerprint
            public final static int SYSINFO_UDID = 10;                   // Android ID
            public final static int SYSINFO_MANUFACTURER = 11;           // Manufacturer device name
            public final static int SYSINFO_BRAND = 12;
            public final static int SYSINFO_HARDWARE = 13;
            public final static int SYSINFO_APP_TAGS = 14;               // build tags
            public final static int SYSINFO_ADB_ATTACHED = 15;           // indicates whether ADB is enabled
            public final static int SYSINFO_COUNT = 16;
        };

        // Slots that are never assigned stay null, for example the version name and Android ID
        // slots when there is no activity instance.
        String infoArray[] = new String[_SystemInformation.SYSINFO_COUNT];
        infoArray[_SystemInformation.SYSINFO_OS_VERSION]         = System.getProperty("os.version");    // OS version
        infoArray[_SystemInformation.SYSINFO_VERSION_INCREMENT]  = android.os.Build.VERSION.INCREMENTAL;      // OS Version Incremental
        infoArray[_SystemInformation.SYSINFO_SDK_VERSION]        = String.valueOf(android.os.Build.VERSION.SDK_INT);
        infoArray[_SystemInformation.SYSINFO_DEVICE]             = android.os.Build.DEVICE;             // Device
        infoArray[_SystemInformation.SYSINFO_MODEL]              = android.os.Build.MODEL;              // Model
        infoArray[_SystemInformation.SYSINFO_FINGERPRINT]        = android.os.Build.FINGERPRINT;		// Build fingerprint
        infoArray[_SystemInformation.SYSINFO_COUNTRY]            = Locale.getDefault().getCountry();

        Date date = new Date();
        // HH is the 24-hour hour, so 14:05 and 02:05 stay apart without an AM/PM field.
        infoArray[_SystemInformation.SYSINFO_DATE_TIME]          = DateFormat.format("dd-MM-yyyy HH:mm", date).toString();

        if (MabActivity.getInstance() != null)
        {
            // Stays "0.0.0" when the package lookup throws NameNotFoundException, since the catch
            // block leaves it untouched.
            String version_name = "0.0.0";
            PackageInfo pInfo;
            try
            {
                pInfo = MabActivity.getInstance().getBaseContext().getPackageManager().getPackageInfo(MabActivity.getInstance().getBaseContext().getPackageName(), 0);
                version_name = pInfo.versionName;
            }
            catch(PackageManager.NameNotFoundException e)
            {
            }

            infoArray[_SystemInformation.SYSINFO_VERSON_NAME] = version_name;
        }

        // Without an activity instance this slot stays null, which makes the next step fall back
        // to the build fingerprint.
        if (MabActivity.getInstance() != null)
            infoArray[_SystemInformation.SYSINFO_UDID] = Settings.Secure.getString(MabActivity.getInstance().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); // Get Android ID
        // Must run after the Android ID slot is filled; a null or empty ID yields the build
        // fingerprint instead of a 40-character hex digest.
        infoArray[_SystemInformation.SYSINFO_ODIN1]               = GetDeviceOdin1(infoArray[_SystemInformation.SYSINFO_UDID]);
        infoArray[_SystemInformation.SYSINFO_MANUFACTURER]       = android.os.Build.MANUFACTURER;       // Manufacturer
        infoArray[_SystemInformation.SYSINFO_BRAND]              = android.os.Build.BRAND;
        infoArray[_SystemInformation.SYSINFO_HARDWARE]           = android.os.Build.HARDWARE;
        infoArray[_SystemInformation.SYSINFO_APP_TAGS]           = android.os.Build.TAGS;               // build tags

        // Settings.Global is only available from API 17
        int adb_setting = 0;
        // Settings.Global.ADB_ENABLED exists from API 17 (JELLY_BEAN_MR1), so older systems read
        // the Settings.Secure key; both default to 0 when the setting is missing.
        if(MabActivity.getInstance() != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            adb_setting = android.provider.Settings.Global.getInt(MabActivity.getInstance().getBaseContext().getContentResolver(),android.provider.Settings.Global.ADB_ENABLED,0);
        }
        else if(MabActivity.getInstance() != null) {
            adb_setting = android.provider.Settings.Secure.getInt(MabActivity.getInstance().getBaseContext().getContentResolver(),android.provider.Settings.Secure.ADB_ENABLED,0);
        }

        infoArray[_SystemInformation.SYSINFO_ADB_ATTACHED]       = String.valueOf(adb_setting);

        // Runs after every slot is set so each non-null entry gets the same trimming, including
        // build values and the formatted date.
        for(int i = 0; i < _SystemInformation.SYSINFO_COUNT; i++)
        {
            if(infoArray[i] != null && infoArray[i] != "")
            {
                //Trim trailing and leading spaces
                infoArray[i] = infoArray[i].trim();
            }
        }

        return infoArray;
    }

    private static String GetAdvertisingId()
    {
        // getAdvertisingIdInfo is a blocking call that contacts Google Play services, and the
        // three catches cover its checked failures.
        String adIdString = "";
        try {
            AdvertisingIdClient.Info adInfo = null;
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MabActivity.getInstance());
            if (null != adInfo) {
            	adIdString = adInfo.getId();
            }
            // A null info object or an empty ID both end here as "NOADID", so callers never
            // receive an empty string from the success path.
            if(android.text.TextUtils.isEmpty(adIdString))
            {
            	adIdString = "NOADID";
            		
            }
        } catch (IOException e) {
        	// Unrecoverable error connecting to Google Play services
        	if(adIdString == "")
        	{
        		// The exception comes from getAdvertisingIdInfo before any ID is read, so
        		// adIdString still holds the initial empty literal and the result becomes
        		// "NOADID".
        		adIdString = "NOADID";
        	}
        } catch (GooglePlayServicesNotAvailableException e) {
        	// Google Play services is not available entirely.
        	if(adIdString == "")
        	{
        		adIdString = "NOADID";
        	}
        } catch (GooglePlayServicesRepairableException e) {
        	// Encountered a recoverable error connecting to Google Play services.
        	if(adIdString == "")
        	{
        		adIdString = "NOADID";
        	}
        }

        return adIdString;
    }

    /**
     * trackingEnabled holds the inverse of the limit-ad-tracking flag: true means tracking is
     * allowed. Any Play services failure reports false.
     */
    private static boolean IsAdvertisingTrackingEnabled()
    {
        // A null info object leaves this false, the same as a Play services failure.
        boolean trackingEnabled = false;
        try {
            AdvertisingIdClient.Info adInfo = null;
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MabActivity.getInstance());
            if (null != adInfo) {
                trackingEnabled = !adInfo.isLimitAdTrackingEnabled(); //Return False if Tracking has been limited
            }

        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services
            trackingEnabled = false;
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            trackingEnabled = false;
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
            trackingEnabled = false;
        }
        return trackingEnabled;
    }


    private static double GetUptimeSeconds()
    {
        // Dividing by 1000.0 keeps the fraction, so 90500 ms becomes 90.5 seconds; uptimeMillis
        // does not count time the device spends in deep sleep.
        return SystemClock.uptimeMillis() / 1000.0;
    }

    /**
     * This and the following stored-value methods add no checks or conversion; key handling and
     * defaults for missing keys come from SIFStoredValues.
     */
    private static int GetStoredInt(String key)
    {
        return SIFStoredValues.GetStoredInt(key);
    }

	private static void SetStoredInt(String key, int value)
    {
        SIFStoredValues.SetStoredInt(key, value);
    }
	
	private static float GetStoredFloat(String key)
    {
        return SIFStoredValues.GetStoredFloat(key);
    }

	private static void SetStoredFloat(String key, float value)
    {
        SIFStoredValues.SetStoredFloat(key, value);
    }

	private static boolean GetStoredBool(String key)
    {
        return SIFStoredValues.GetStoredBool(key);
    }

	private static void SetStoredBool(String key, boolean value)
    {
        SIFStoredValues.SetStoredBool(key, value);
    }
	
	private static String GetStoredString(String key)
    {
        return SIFStoredValues.GetStoredString(key);
    }

	private static void SetStoredString(String key, String value)
    {
        SIFStoredValues.SetStoredString(key, value);
    }
	
    private static long GetStoredLongLong(String key)
    {
        return SIFStoredValues.GetStoredLongLong(key);
    }

    private static void SetStoredLongLong(String key, long value)
    {
        SIFStoredValues.SetStoredLongLong(key, value);
    }
	
	private static void RemoveStoredValue(String key)
    {
		SIFStoredValues.RemoveStoredValue(key);
    }
	
	private static void BackupStoredValues()
    {
		SIFStoredValues.Backup();
    }

    private static String GetDefaultLocale()
    {
        return Locale.getDefault().getLanguage();
    }

    private static void QuitApp()
    {
        // Requires an activity instance, since the call is made without a null check.
        MabActivity.getInstance().quitApp();
    }

    private static void DisplayLoadingWheel(boolean isEnabled, float percentComplete)
    {
        if(MabActivity.getInstance() != null) 
            MabActivity.getInstance().displayLoadingWheel(isEnabled, percentComplete);
    }

    private static void KeepScreenOn(boolean enable)
    {
        if(MabActivity.getInstance() != null)
            MabActivity.getInstance().keepScreenOn(enable);
    }

    private static boolean RequestAudioFocus()
    {
        // Requires an activity instance to get the audio service.
        AudioManager audioManager = (AudioManager)MabActivity.getInstance().getSystemService(android.content.Context.AUDIO_SERVICE);
        // The listener is empty, so later focus changes, such as another app taking focus, produce
        // no reaction here.
        int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {   
          public void onAudioFocusChange(int focusChange) {   
              
          }   
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; a failed or delayed request result
        // returns false.
        if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result)
            return true;

        return false;
    }
    
    private static void OpenURL(String url)
    {
        if(MabActivity.getInstance() != null)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            MabActivity.getInstance().startActivity(i);
        }
    }

    private static void OpenUpgradeURL()
    {
        // Does nothing when the activity is missing or MabActivity.upgradeURL is null or empty.
        if(MabActivity.getInstance() != null && !android.text.TextUtils.isEmpty(MabActivity.upgradeURL))
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MabActivity.upgradeURL));
            MabActivity.getInstance().startActivity(i);
        }
    }
    
    private static String GetClipboardContents()
    {
    	String contents = "";
	   	// The cast assumes the running activity is a SIFActivity, which supplies the cached
	   	// clipboard manager.
	   	SIFActivity activity = (SIFActivity)MabActivity.getInstance();
    	if(activity != null)
		{
	    	ClipboardManager clipboardManager = activity.getClipboardManager();
	    	if(clipboardManager != null)
	    	{
	    		ClipData clip = clipboardManager.getPrimaryClip();
	    		if(clip != null)
	    		{
	        		// Only the first clip item is read; coerceToText turns a non-text item, such
	        		// as a URI, into its text form, while a missing activity, manager or clip
	        		// leaves the empty string.
	        		contents = clip.getItemAt(0).coerceToText(activity).toString();
	    		}
	    	}
		}
    			
    	return contents;
    }

    private static void ShareText(String str)
    {
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/plain");
        textIntent.putExtra(android.content.Intent.EXTRA_TEXT,str);
        MabActivity activity = MabActivity.getInstance();
        if(activity != null)
        {
            // Wrapping the send intent in a chooser titled "Share via" makes the user pick the
            // target app each time.
            activity.startActivity(Intent.createChooser(textIntent, "Share via"));
        }
    }

    private static boolean IsTablet()
    {
        boolean isTablet = false;
        if(MabActivity.getInstance() != null)
        {
            // Masking screenLayout keeps only the size bits; sizes at or above
            // SCREENLAYOUT_SIZE_LARGE, so large and xlarge, count as tablets before the density
            // check.
            int deviceSize = MabActivity.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            MabLog.msg("Natives::IsTablet() - deviceSize: "+deviceSize+" Configuration.SCREENLAYOUT_SIZE_LARGE: "+Configuration.SCREENLAYOUT_SIZE_LARGE);

            isTablet = (deviceSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            if(isTablet)
            {
                DisplayMetrics metrics = MabActivity.getInstance().getResources().getDisplayMetrics();
                
                MabLog.msg("Natives::IsTablet() - DisplayMetrics.densityDpi: "+metrics.densityDpi);
                
                // A large screen at DENSITY_LOW (120 dpi) or lower is reported as not a tablet,
                // e.g. large layout with densityDpi 120 gives false.
                if(metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
                {
                    isTablet = false;
                } 
            }
        
            MabLog.msg("Natives::IsTablet() - isTablet: "+isTablet);
        }
        else
        {
            MabLog.msg("Natives::IsTablet() - called before MabActivity instanciated");
        }
        
        return isTablet;
    }

    private static boolean IsLowMemory()
    {
        boolean is_low_memory = false;
        int MemTotal = 0;
        
        // Reads only the first line, expected as "MemTotal:  1883424 kB"; removing the label and
        // unit and trimming leaves "1883424" for parsing.
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r"))
        {
            String line = reader.readLine();
            MabLog.msg("Natives::IsLowMemory() - "+line);
            
            line = line.replace("MemTotal:", ""); // Remove the identifer
            line = line.replace("kB", ""); // Remove the units
            line = line.trim(); // Trim white spaces
            
            try 
            { 
            	MemTotal = Integer.parseInt(line); 
            }
    		catch (NumberFormatException e) 
    		{ 
    			MabLog.msg("Natives::IsLowMemory() - error parsing: "+line+" switching to low_memory");
    		}
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // The value is in kB; 1883424 is not low while 786432 is, and a failed read or parse
        // leaves MemTotal at 0, which also reports low memory.
        if(MemTotal < 800000)
        {
            is_low_memory = true;
        }

        MabLog.msg("Natives::IsLowMemory() - is_low_memory: "+is_low_memory);
        
        return is_low_memory;
    }
    
    private static String GetDeviceOdin1(String deviceId) 
    {
        String s;
        
        if(!android.text.TextUtils.isEmpty(deviceId))
        {
            s = SHA1(deviceId);	
        }
        else
        {
            s = android.os.Build.FINGERPRINT;
        }
        
        return s;
    }
    
    private static final String SHA1_ALGORITHM = "SHA-1";
    /**
     * ISO-8859-1 encodes each char as exactly one byte, so text.length() in SHA1 equals the
     * encoded byte count.
     */
    private static final String CHAR_SET = "iso-8859-1";
    
    private static String SHA1(String text) 
    {
        try 
        {
            MessageDigest md;
            md = MessageDigest.getInstance(SHA1_ALGORITHM);
            // For "abc" the bytes are 3 and the length is 3, so the whole string is hashed.
            md.update(text.getBytes(CHAR_SET), 0, text.length());
            return convertToHex(md.digest());
        }
        catch (Exception e) 
        {
            MabLog.msg("Error generating generating " + SHA1_ALGORITHM + e.toString());
            // On any exception the unhashed input is returned, so the ODIN1 slot can then hold the
            // raw Android ID.
            return text;
        }
    }
    
    private static String convertToHex(byte[] data) 
    { 
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < data.length; i++) 
        { 
            // The byte is sign-extended to int before the shift, so the 0x0F mask is what keeps
            // only the high nibble; byte 0xA3 (-93) gives 0xA here.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            
            // The body runs twice per byte, high nibble then low, so 0xA3 yields "a3" and a
            // 20-byte SHA-1 digest yields 40 lowercase characters.
            do 
            { 
                if ((0 <= halfbyte) && (halfbyte <= 9))
                {
                        buf.append((char) ('0' + halfbyte));
                }
                else 
                {
                    buf.append((char) ('a' + (halfbyte - 10))); 
                }
                
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString(); 
    }

    private static boolean CheckNetworkStatus()
    {
        boolean enabled = false;

        if(MabActivity.getInstance() != null)
        {
            ConnectivityManager conMgr = (ConnectivityManager)MabActivity.getInstance().getSystemService (android.content.Context.CONNECTIVITY_SERVICE);
            
            if (conMgr != null)
            {
                NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                
                if (netInfo != null && netInfo.isConnected()){
                    enabled = true;
                } else {
                    enabled = false;
                }
                
                // The shared network state is updated only when the connectivity service was
                // obtained; the other branches return false without updating it.
                MabNetworkState.setNetworkState(enabled);
            }
            else
            {
                enabled = false;
            }
        }
        else
        {
            enabled = false;
        }
               
        return enabled;
    }
}
