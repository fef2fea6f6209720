/*
 * Downloads a product's zip payload over HTTP on an AsyncTask, checks its MD5 against an expected
 * hex checksum, unpacks it into an install directory and deletes the zip. DownloadPayload stores
 * the paths, product id and native instance handle in fields that the background task reads while
 * it runs, so a new call must not overlap a running download. Each stage is reported by posting
 * one of the static native callbacks to the render thread with that handle. The order is download
 * progress, then download complete or failed, then install started, install progress, and install
 * completed or failed. CancelDownload stops the task between buffer reads.
 */
package com.galvarex.mabstore;

import android.os.AsyncTask;
import android.util.Log;

import com.galvarex.MabActivity;
import com.galvarex.MabLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MabAndroidStorePayloadDownloaderImpl
{
    private static final String TAG = "MabAndroidPayloadDownloaderImpl";
    /**
     * Declared volatile so CancelDownload, called from any thread, sees the task created by the
     * latest DownloadPayload.
     */
    private volatile AsyncTask<Void, Void, Void> payload_downloader;
    /**
     * Raw digest of the downloaded file, written by the task before CheckPayloadIntegrity reads it
     * on the same thread.
     */
    private byte[] md5_sum;
    private String payload_download_path;
    private String product_id;
    private String server_path;
    private String md5_checksum;
    private String install_dir;
    /**
     * Handle of the native caller, passed unchanged to every native callback.
     */
    private int instance_ptr;
    /**
     * Content length reported by the server, or -1 when the server sends none.
     */
    private int expected_file_size = 0;

    private class AsyncPayloadDownloadTask extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... obj) {
            MabLog.msg("Hit Async Java Download code");
            MabLog.msg(payload_download_path);

            // The download folder ends with a slash, so CreateDirectoryStructure creates every
            // component of it.
            if (!new File(payload_download_path).exists())
            {
                MabLog.msg("Creating directory structure.");
                CreateDirectoryStructure(payload_download_path);
            }

            MabLog.msg(server_path);
            HttpURLConnection urlConnection = null;
            InputStream buf = null;
            FileOutputStream file = null;
            try
            {
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                URL url = new URL(server_path);
                //open a connection that we can use to GET the file from.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // getContentLength returns -1 when the length is unknown, which turns off progress
                // reports and lets the size check below pass.
                int Size = urlConnection.getContentLength();
                expected_file_size = Size;
                MabLog.msg("Size: " +  Integer.toString(Size));
                InputStream in = urlConnection.getInputStream();
                buf = new BufferedInputStream(in);
                MabLog.msg("Save Path: " + payload_download_path + product_id + ".zip");

                //create the file
                file = new FileOutputStream(payload_download_path + product_id + ".zip");
                if (file == null)
                {
                    MabLog.msg("Failed to save file.");
                    postDownloadFailedCallback("Failed to save file.", instance_ptr);

                }


                byte[] buffer= new byte[1024];
                int bufferLength = 0; //used to store a temporary size of the buffer
                int outsize = 0;
                // Each chunk is written, counted and fed to the digest in the same pass, so the
                // MD5 covers exactly the bytes saved.
                while ( (bufferLength = buf.read(buffer)) != -1 )
                {
                    file.write(buffer, 0, bufferLength); //Write new file
                    outsize+=bufferLength;
                    md5.update(buffer, 0 , bufferLength);
                    if (Size != -1)
                    {
                        // Progress is a fraction of the announced size: with Size 4096 and 1024
                        // bytes read, it posts 0.25.
                        postUpdateDownloadProgressCallback((float) outsize / expected_file_size, instance_ptr);
                    }

                    // Check if the task was killed while it was in progress.
                    if (isCancelled())
                    {
                        // Cancellation is seen only between reads. It posts a download failure and
                        // returns, while the finally block still closes the file and connection
                        // and the partial zip stays on disk.
                        MabAndroidStorePayloadDownloaderImpl.this.postDownloadFailedCallback("Failed", instance_ptr);
                        return null;
                    }
                }
                //close the output stream when complete //
                file.close();

                md5_sum = md5.digest();

                // Only a download of the full size, or of a length the server did not give, is checked and installed
                if (outsize == Size || Size == -1)
                {
                    // Download complete is posted before verification, so native code can receive
                    // complete followed by an install failure.
                    postDownloadCompleteCallback(instance_ptr);
                    MabLog.msg("Download complete!");

                    // A checksum mismatch reports install failed without install started; only a
                    // match moves on to extraction.
                    if(CheckPayloadIntegrity(md5_checksum))
                    {
                        MabLog.msg("Checksum valid!");
                        postPayloadInstallStartedCallback(instance_ptr);

                        // install_dir needs a trailing slash, because only components followed by
                        // a slash are created here and ExtractPayload appends entry names to it
                        // directly.
                        CreateDirectoryStructure(install_dir);
                        if (ExtractPayload(payload_download_path + product_id + ".zip", install_dir))
                        {
                            MabLog.msg("Install succeeded");
                            postPayloadInstallCompletedCallback(instance_ptr);
                        }
                        else
                        {
                            MabLog.msg("Install failed");
                            postPayloadInstallFailedCallback("ExtractPayload() failed!", instance_ptr);
                        }
                    }
                    else
                    {
                        MabLog.msg("Checksum invalid!");
                        postPayloadInstallFailedCallback("Checksum invalid!", instance_ptr);
                    }

                }
                else
                {
                    // A short read, for example 3000 of 4096 announced bytes, counts as a failed
                    // download and nothing is installed.
                    MabLog.msg("Failed to download the whole file.");
                    postDownloadFailedCallback("Failed to download the whole file.", instance_ptr);
                }

            }
            catch(Exception e)
            {
                Log.d(TAG, "Error: " + e);
                e.printStackTrace();
                // Any exception, whether from the URL, the connection or the file, becomes a
                // generic download failure.
                postDownloadFailedCallback("Failed", instance_ptr);
            }
            finally
            {
                try
                {
                    if (file != null) file.close();
                    if (buf != null) buf.close();
                }
                catch(IOException e)
                {
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
            MabLog.msg("Async task complete!");
            return null;
        }
    }

    /**
     * Compares the stored digest with the expected checksum as hex text, ignoring case; an empty
     * expected checksum skips the comparison and passes.
     */
    private boolean CheckPayloadIntegrity(String checksum)
    {
        boolean passed_checksum = true;

        if(checksum.length() != 0)
        {
            BigInteger bi = new BigInteger(1, md5_sum);
            // The width is twice the byte count, so a 16-byte digest prints as 32 hex digits with
            // leading zeros kept. Without this padding, a digest starting with a zero byte would
            // print shorter than its checksum.
            String our_md5 = String.format("%0" + (md5_sum.length << 1) + "x", bi);

            MabLog.msg("our MD5 hash: " + our_md5);
            MabLog.msg("Checksum: " + checksum);

            if (our_md5.compareToIgnoreCase(checksum) != 0)
            {
                // Files don't match!
                passed_checksum = false;
            }
        }

        return passed_checksum;
    }

    /**
     * Creates one level only; a failure is logged and the caller carries on.
     */
    private void CreateDir(File dir)
    {
        if(!dir.exists())
        {
            if(!dir.mkdir())
            {
                MabLog.msg("Making dir failed!");
            }
        }
    }

    /**
     * Creates each directory named before a slash, one level at a time, starting after the first
     * character, so full_path is expected to begin with a slash. The first component is joined to
     * an empty parent, which resolves it from the filesystem root. For /data/app/files/ this makes
     * /data, /data/app, then /data/app/files, while the text after the last slash, as with c in
     * /a/b/c, is not created.
     */
    private void CreateDirectoryStructure(String full_path)
    {
        int slash_index = 1;
        String old_target_dir = "";
        int new_slash_index = 0;
        while(new_slash_index != -1)
        {
            new_slash_index = full_path.indexOf("/", slash_index);

            if(-1 == new_slash_index)
            {
                break;
            }
            else
            {
                String new_dir_name = full_path.substring(slash_index, new_slash_index);
                File new_dir = new File(old_target_dir, new_dir_name);

                if(!new_dir.exists())
                {
                    CreateDir(new_dir);
                }

                // The absolute path becomes the parent for the next component.
                old_target_dir = new_dir.getAbsolutePath();
                slash_index = new_slash_index + 1;
            }
        }
    }

    /**
     * Unpacks every entry of the zip under target_dir and then deletes the zip; any IOException
     * returns false before the delete, so the zip stays on disk.
     */
    private boolean ExtractPayload(String zip_file_path, String target_dir)
    {
        MabLog.msg("Is extracting ZIP");
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try
        {
            FileInputStream fin = new FileInputStream(zip_file_path);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry entry;
            while(((entry = zin.getNextEntry()) !=null))
            {
                String filename = entry.getName();
                MabLog.msg("Filename: " + filename);
                MabLog.msg("Dir: " + target_dir);
                // Rejects entries whose canonical path leaves target_dir, such as ../x. The thrown
                // IOException is caught below and makes the whole extraction return false, while
                // files already written are kept.
                if (!new File(target_dir + filename).getCanonicalPath().startsWith(new File(target_dir).getCanonicalPath() + File.separator))
                {
                    throw new IOException("Entry outside the install directory: " + filename);
                }

                // See if our ZIP contains directories
                final int index = filename.lastIndexOf("/");
                // Splits the entry name at its last slash: maps/a.dat gives path maps/ and name
                // a.dat, a name with no slash gives an empty path, and a directory entry maps/
                // gives an empty name.
                final String tmp_filename = filename.substring(index + 1);
                final String tmp_path = filename.substring(0, index + 1);

                String full_path = target_dir + tmp_path;
                // Parent folders are made for every entry, since a zip need not list directory
                // entries before the files inside them.
                new File(full_path).mkdirs();

                File file = new File(full_path + tmp_filename);

                if(entry.isDirectory())
                {
                    MabLog.msg("Creating directory " + target_dir + filename);
                    file.mkdirs();
                }
                else
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int size = 0;

                    MabLog.msg("Extracting to: " + target_dir + filename);
                    fout = new FileOutputStream(file);

                    // Each chunk is copied through baos and written unchanged, so the output file
                    // holds the entry's uncompressed bytes.
                    while ( (size = zin.read(buffer)) != -1 )
                    {
                        baos.write(buffer, 0, size);
                        byte[] zipcontent_buffer = baos.toByteArray();
                        fout.write(zipcontent_buffer);
                        baos.reset();

                        // Install progress is the read position in the compressed zip over its
                        // size, so it spans all entries. The buffered stream reads ahead, so the
                        // value can run ahead of the bytes written.
                        postPayloadInstallProgressCallback((float) fin.getChannel().position() / fin.getChannel().size(), instance_ptr);
                    }

                    fout.flush();
                    // Closed per entry; fout still refers to this closed stream afterwards, and
                    // closing it again in finally has no effect.
                    fout.close();
                }
            }
            zin.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if (fout != null) fout.close();
                if (zin != null) zin.close();
            }
            catch(IOException e)
            {
            }
        }


        File delete_file = new File(zip_file_path);
        // A failed delete is only logged; the result is still true.
        if (delete_file.delete())
        {
            MabLog.msg("Payload installed, zip file deleted.");
        }
        else
        {
            MabLog.msg("Failed to delete payload zip. Oh well.");
        }

        return true;
    }

    public static native void DownloadCompleteCallback(int instance_ptr);
    public static native void DownloadFailedCallback(String error_message, int instance_ptr);
    public static native void PayloadInstallStartedCallback(int instance_ptr);
    public static native void PayloadInstallProgressCallback(float payload_install_progress, int instance_ptr);
    public static native void PayloadInstallCompletedCallback(int instance_ptr);
    public static native void PayloadInstallFailedCallback(String error_message, int instance_ptr);
    public static native void UpdateDownloadProgressCallback(float download_progress, int instance_ptr);

    /**
     * Each post helper wraps one native callback in a runnable for the render thread and returns
     * what runOnRenderThread returns; the final parameters are captured by value.
     */
    private boolean postDownloadCompleteCallback(final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                DownloadCompleteCallback(instance_ptr);
            }
        });
    }

    private boolean postDownloadFailedCallback(final String error_message, final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                DownloadFailedCallback(error_message, instance_ptr);
            }
        });
    }

    private boolean postPayloadInstallCompletedCallback(final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                PayloadInstallCompletedCallback(instance_ptr);
            }
        });
    }

    private boolean postPayloadInstallFailedCallback(final String error_message, final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                PayloadInstallFailedCallback(error_message, instance_ptr);
            }
        });
    }

    private boolean postPayloadInstallProgressCallback(final float payload_progress, final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                PayloadInstallProgressCallback(payload_progress, instance_ptr);
            }
        });
    }

    private boolean postPayloadInstallStartedCallback(final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                PayloadInstallStartedCallback(instance_ptr);
            }
        });
    }

    private boolean postUpdateDownloadProgressCallback(final float download_progress, final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                UpdateDownloadProgressCallback(download_progress, instance_ptr);
            }
        });
    }

    public void CancelDownload()
    {
        // cancel(true) also interrupts the worker thread; the download loop notices through
        // isCancelled after its current read.
        payload_downloader.cancel(true);
    }

    public void DownloadPayload(
            String personalised_path,
            String product_id,
            String server_path,
            String payload_checksum,
            String install_path,
            int instance_ptr
    )
    {
        MabLog.msg("Initializing variables in MabAndroidStorePayloadDownloaderImpl");
      
        // Downloads go into a partial_downloads folder under the given path, as a file named after
        // product_id with a .zip suffix.
        payload_download_path = personalised_path + "/partial_downloads/";
        MabLog.msg(payload_download_path);
        this.product_id = product_id;
        this.server_path = server_path;
        md5_checksum = payload_checksum;
        this.install_dir = install_path;
        this.instance_ptr = instance_ptr;

        // The task is stored before it is posted, so CancelDownload can reach it before the UI
        // thread starts it; execute is called on the UI thread, where AsyncTask expects it.
        final AsyncTask<Void, Void, Void> task = payload_downloader = new AsyncPayloadDownloadTask();
        MabActivity.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                task.execute();
                MabLog.msg("Done executing async task payload_downloader = new AsyncPayloadDownloadTask().execute()");
            }
        });
      
        MabLog.msg("Exiting MabAndroidStorePayloadDownloaderImpl initialization.");
    }
}
