/*
 * Reads two save files, pcubed.storage and pcubed_storage_BBL.db, from the app's private files
 * directory and returns their raw bytes. Each file has a found-check that remembers its File when
 * the file exists, and a getter that reads the whole file. The getter uses the remembered File if
 * there is one, and otherwise builds the same path itself, so calling the found-check first is
 * optional. Failures inside the try blocks are logged and returned as false or null rather than
 * thrown, so callers must check for null.
 */
package com.galvarex.readSave;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SaveRecoverer
{
    private static final String  LOGTAG         = "SaveRecoverer";
    /**
     * Set once in the constructor and used by getFilePath for every lookup.
     */
    private Context              context        = null;
    /**
     * Set by saveFileFound when pcubed.storage exists; getSaveFile then reads this File instead of
     * building a new one.
     */
    private File                 saveFileCached = null;
    /**
     * Set by pcubedSaveFileFound when pcubed_storage_BBL.db exists; getPcubedSaveFile then reads
     * this File.
     */
    private File                 pcubedSaveFileCached = null;
    
    public SaveRecoverer(Context context_)
    {
        context = context_;
        Log.i(LOGTAG,"Plugin initialised!!!");
    }

    /**
     * Returns the files directory path with a trailing separator added when it lacks one, so
     * callers can append a bare file name; a path ending in files becomes files/.
     */
    public String getFilePath()
    {
        String path = context.getFilesDir().getAbsolutePath();
        if( !path.endsWith(File.separator) )
            return path + File.separator;
        else
            return path;
    }

    public byte[] getPcubedSaveFile()
    {
        String path = getFilePath() + "pcubed_storage_BBL.db";
        try
        {
            File f = (pcubedSaveFileCached != null) ? pcubedSaveFileCached : new File(path);
            // The buffer is sized from the file's length at this moment. A missing file reports
            // length 0, so the not-found case is raised by opening the stream below and is caught
            // as FileNotFoundException.
            byte[] data = new byte[(int)f.length()];
            // try-with-resources closes the stream even if the read throws.
            try (FileInputStream in = new FileInputStream(f))
            {
                in.read(data);
            }
            Log.i(LOGTAG,"Found file pcubed_storage_BBL.db with " + f.length() + " bytes");
            return data;
        }
        catch(FileNotFoundException e)
        {
            Log.e(LOGTAG,"File pcubed_storage_BBL.db not found\n" + e.getLocalizedMessage());
            return null;
        }
        catch(IOException e)
        {
            Log.e(LOGTAG,"pcubed_storage_BBL.db file can't be read\n" + e.getLocalizedMessage());
            return null;
        }
        catch(NullPointerException e)
        {
            Log.e(LOGTAG,"Invalid path " + path + "\n" + e.getLocalizedMessage());
            return null;
        }
        catch(Exception e)
        {
            Log.e(LOGTAG,e.getLocalizedMessage());
            return null;
        }
    }
    
    public byte[] getSaveFile()
    {
        String path = getFilePath() + "pcubed.storage";
        try
        {
            File f = (saveFileCached != null) ? saveFileCached : new File(path);
            // Sized the same way as in getPcubedSaveFile: a missing file gives an empty buffer,
            // and the stream open then fails.
            byte[] data = new byte[(int)f.length()];
            try (FileInputStream in = new FileInputStream(f))
            {
                in.read(data);
            }
            Log.i(LOGTAG,"Found file pcubed.storage with " + f.length() + " bytes");
            return data;
        }
        catch(FileNotFoundException e)
        {
            Log.e(LOGTAG,"File pcubed.storage not found\n" + e.getLocalizedMessage());
            return null;
        }
        catch(IOException e)
        {
            Log.e(LOGTAG,"pcubed.storage file can't be read\n" + e.getLocalizedMessage());
            return null;
        }
        catch(NullPointerException e)
        {
            Log.e(LOGTAG,"Invalid path " + path + "\n" + e.getLocalizedMessage());
            return null;
        }
        catch(Exception e)
        {
            Log.e(LOGTAG,e.getLocalizedMessage());
            return null;
        }
    }
    
    public boolean pcubedSaveFileFound()
    {
        String path = getFilePath() + "pcubed_storage_BBL.db";

        try
        {
            File f = new File(path);
            // Only an existing file is remembered; a miss does not clear a File remembered by an
            // earlier call.
            if( f.exists() )
            {
                pcubedSaveFileCached = f;
                return true;
            }
            return false;
        }
        catch(NullPointerException e)
        {
            Log.e(LOGTAG,"Invalid path " + path + "\n" + e.getLocalizedMessage());
            return false;
        }
        catch(SecurityException e)
        {
            // File.exists throws SecurityException when read access is denied, and that case is
            // reported as not found.
            Log.e(LOGTAG,"pcubed_storage_BBL.db has denied read\n" + e.getLocalizedMessage());
            return false;
        }
        catch(Exception e)
        {
            Log.e(LOGTAG,e.getLocalizedMessage());
            return false;
        }
    }

    public boolean saveFileFound()
    {
        String path = getFilePath() + "pcubed.storage";

        try
        {
            File f = new File(path);
            // As in pcubedSaveFileFound, a miss leaves any earlier remembered File in place.
            if( f.exists() )
            {
                saveFileCached = f;
                return true;
            }
            return false;
        }
        catch(NullPointerException e)
        {
            Log.e(LOGTAG,"Invalid path " + path + "\n" + e.getLocalizedMessage());
            return false;
        }
        catch(SecurityException e)
        {
            Log.e(LOGTAG,"pcubed.storage has denied read\n" + e.getLocalizedMessage());
            return false;
        }
        catch(Exception e)
        {
            Log.e(LOGTAG,e.getLocalizedMessage());
            return false;
        }
    }
}
