/*
 * Fetches a URL with a blocking HTTP GET through the Apache client and returns the response body
 * as UTF-8 bytes. Any failure propagates to the caller as an exception after the finally block
 * closes the reader and shuts down the client.
 */
package com.galvarex.mabstore;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public class MabAndroidStoreJSONConnectionImpl
{
    private static final String TAG = "MabAndroidStoreJSONConnectionImpl";
    
    public byte[] RequestObjects(String url_string) throws Exception
    {
        Log.w(TAG, "Logging from RequestObjects");
        Log.w(TAG, url_string);
        BufferedReader reader = null;
        HttpClient httpclient = null;
        try
        {
           
            httpclient = new DefaultHttpClient();
           
            if(httpclient == null)
            {
                Log.w(TAG, "HttpClient creation failed");
            }
            
            // Set up request information
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
            HttpGet httpget = new HttpGet();
           
            if(httpget == null)
            {
                Log.w(TAG, "HttpGet creation failed");
            }

            // Requests carry the fixed user agent set above and a plain-text UTF-8 content type
            // header.
            httpget.setHeader(HTTP.CONTENT_TYPE, "text/plain; charset=utf-8");
            // A malformed string makes new URI throw URISyntaxException, which leaves the method
            // before any request is sent.
            URI uri = new URI(url_string);
           
            if(uri == null)
            {
                Log.w(TAG, "Store URI is null! Bad url?");
            }
            
            httpget.setURI(uri);
            HttpResponse response = httpclient.execute(httpget);
           
            if(response == null)
            {
                Log.w(TAG, "HttpResponse is null!");
            }
            
            // The reader decodes with the platform default charset, not with a charset taken from
            // the response.
            reader = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent()));

            StringBuffer received_text = new StringBuffer("");
            String line = "";
            // readLine drops line terminators, so a body with the two lines a and b comes back as
            // ab.
            while ((line = reader.readLine()) != null)
            {
                received_text.append(line);
            }

            // Closing here and again in finally is harmless, since closing an already closed
            // reader has no effect.
            reader.close();
            return received_text.toString().getBytes("utf-8");
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioe)
                {
                    Log.d("Exception:", ioe.toString());
                    /* ignore */
                }
            }
            if (httpclient != null)
            {
                // Shutting down the connection manager releases the client's connections whether
                // the request succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }
}
