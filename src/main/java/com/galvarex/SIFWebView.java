/*
 * Hosts a full-size WebView inside a MabSlidingView, with a small close button in the top-left
 * corner. Outside callers drive it through LoadUrl, Show, Hide and Destroy, and it reports close,
 * page-loaded and main-page errors through native methods that receive the thiz handle. Web view
 * setup, loading and removal are posted to the UI thread, and each native callback is posted to
 * the render thread. LoadUrl counts calls on the caller's thread, and the UI thread records which
 * call's URL it handed to the web view. onPageFinished carries that count to the render thread, so
 * IsLoading drops only for the newest request. Links to any URL other than the one last loaded are
 * sent to an external activity.
 */
package com.galvarex;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class SIFWebView extends MabSlidingView
{
    /**
     * Created by the constructor's UI-thread runnable and set to null by Destroy, so LoadUrl
     * checks it and a load posted after Destroy does nothing.
     */
    private WebView web_view;
    /**
     * Starts true and is set true again on each LoadUrl call. Only onPageFinished clears it, on
     * the render thread, and only if no LoadUrl came after the one whose page finished.
     */
    private volatile boolean is_loading = true;
    /** LoadUrl calls so far, and the count at the call whose load the web view last started. */
    private volatile int load_count = 0;
    /**
     * Only touched on the UI thread: LoadUrl's runnable writes it and onPageFinished reads it.
     */
    private int current_load = 0;
    /**
     * Handle given by the caller and passed back unchanged to onClosed, onLoaded and onError.
     */
    private long thiz;
    private MabActivity activity;
    /**
     * URL of the latest load the UI thread started; shouldOverrideUrlLoading keeps only this URL
     * inside the view, and onReceivedError reports to native only for it.
     */
    private String current_url;

    public SIFWebView( long _thiz )
    {
        thiz = _thiz;

        activity = MabActivity.getInstance();
        // Views are built on the UI thread, so unless the constructor was itself called there, it
        // returns before web_view exists.
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                web_view = new WebView( activity );

                web_view.setWebViewClient( new SIFWebViewClient() );
                // Opaque white, written as an ARGB value.
                web_view.setBackgroundColor(0xFFFFFFFF);

                RelativeLayout.LayoutParams web_view_layout_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
                // Added first, so the close button added later in the same runnable is drawn above
                // it.
                addView( web_view, web_view_layout_params);

                // Close icon resource id from the manifest meta-data
                int close_icon_id = 0;
                // If the app has no meta-data block, app.metaData is null and getInt throws
                // NullPointerException. Both failures are caught and logged, leaving close_icon_id
                // at 0, which getInt also returns when the key is absent.
                try
                {
                    ApplicationInfo app = activity.getPackageManager().getApplicationInfo( activity.getPackageName(), PackageManager.GET_META_DATA );
                    Bundle bundle = app.metaData;
                    close_icon_id = bundle.getInt("com.galvarex.WEB_VIEW_CLOSE_ICON");
                }
                catch( PackageManager.NameNotFoundException e )
                {
                    MabLog.msg( "Failed to load meta-data, NameNotFound: " + e.getMessage() );
                }
                catch( NullPointerException e )
                {
                    MabLog.msg( "Failed to load meta-data, NullPointer: " + e.getMessage() );
                }

                // A button to close the web-view
                Button close_button = new Button( activity );
                // With id 0 the button gets no background image.
                close_button.setBackgroundResource( close_icon_id );
                close_button.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        MabLog.msg( "SIFWebView close button clicked" );
                        // Hides first, then tells native on the render thread, the same order
                        // onBackPressed uses.
                        hide();
                        activity.runOnRenderThread( new Runnable() {
                            @Override
                            public void run() {
                                onClosed( thiz );
                            }
                        } );
                    }
                } );
                close_button.setPadding( 2, 2, 2, 2 );
                // Converts 50 density-independent pixels to physical pixels, rounded to nearest:
                // density 1.5 gives 75 + 0.5 = 75.5, truncated to 75; density 0.75 gives 37.5 +
                // 0.5 = 38.
                int size = (int)( 50 * activity.getResources().getDisplayMetrics().density + 0.5f );
                RelativeLayout.LayoutParams button_layout_params = new RelativeLayout.LayoutParams( size, size );
                button_layout_params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
                button_layout_params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                addView( close_button, button_layout_params );

                // Applied in the same runnable that builds the view, so they are in place before
                // any LoadUrl runnable, posted later, reaches the web view.
                WebSettings settings = web_view.getSettings();
                settings.setJavaScriptEnabled( true );
                settings.setDefaultTextEncodingName( "UTF-8" );
            }
        } );
    }

    public void Destroy()
    {
        hide();
        // Torn down on the UI thread, where web_view is used, after the hide posted above.
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                if ( web_view != null )
                {
                    removeView( web_view );
                    web_view.destroy();
                }
                // Cleared even when already null, so a repeated Destroy skips the removal and
                // later LoadUrl runnables skip loading.
                web_view = null;
            }
        } );
    }

    /**
     * Returns at once. The flag and counter change on the caller's thread, so IsLoading reports
     * true straight away, while the URL and load number are recorded on the UI thread just before
     * the web view starts loading.
     */
    public void LoadUrl( final String url )
    {
        MabLog.msg( "SIFWebView.LoadUrl(" + url + ")" );
        is_loading = true;
        // Each call gets the next number, for example the third call gets 3, which travels with
        // its URL into current_load.
        final int load = ++load_count;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                current_url = url;
                current_load = load;
                if ( web_view != null )
                {
                    web_view.loadUrl( url );
                }
            }
        } );
    }

    public void Show()
    {
        MabLog.msg( "SIFWebView.Show" );
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                show();
            }
        } );
    }

    public void Hide()
    {
        MabLog.msg( "SIFWebView.Hids" );
        MabActivity.getInstance().runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                hide();
            }
        } );
    }

    public boolean IsLoading()
    {
        return is_loading;
    }


    /**
     * Same hide-then-notify sequence as the close button's click handler.
     */
    @Override
    protected void onBackPressed()
    {
        hide();
        activity.runOnRenderThread( new Runnable() {
            @Override
            public void run()
            {
                onClosed( thiz );
            }
        } );
    }

    /**
     * Implemented natively; all three are invoked only from render-thread runnables and receive
     * thiz.
     */
    private native void onClosed( long object );
    private native void onLoaded( long object );
    private native void onError( long object );

    /**
     * Web view callbacks that keep navigation on current_url and forward load results and errors
     * to native.
     */
    private class SIFWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
            MabLog.msg( "SIFWebView Load " + url );

            // Exact string match: a link that differs only by a trailing slash or a fragment still
            // leaves through ACTION_VIEW. Returning true stops the web view from navigating, and
            // false lets it load current_url itself.
            if ( !url.equals( current_url ) )
            {
                MabLog.msg( "SIFWebView Following link" );
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                MabActivity.getInstance().startActivity( intent );
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
        {
            MabLog.msg( "SIFWebView Error loading " + failingUrl );
            if ( MabActivity.getInstance() != null && description != null )
            {
                // 'description' is a human-readable message describing the error, although not localised in any way
                Toast toast = Toast.makeText( MabActivity.getInstance(), description, Toast.LENGTH_LONG );
                toast.setGravity( Gravity.CENTER, 0, 0 );
                toast.show();
            }

            // A failing URL that is not exactly current_url only gets the toast, and native
            // onError is not called.
            if ( current_url.equals( failingUrl ) )
            {
                activity.runOnRenderThread( new Runnable() {
                    @Override
                    public void run()
                    {
                        onError( thiz );
                    }
                } );
            }
        }

        @Override
        public void onPageFinished( WebView view, String url )
        {
            super.onPageFinished( view, url );
            MabLog.msg( "SIFWebView(" + current_url + ") page loaded" );
            // Read now on the UI thread, because a later LoadUrl runnable may change current_load
            // before the render thread runs. Example: LoadUrl(A) then LoadUrl(B) make load_count
            // 2. If A finishes with current_load still 1, the flag stays set, and B's finish
            // carries 2 and clears it. onLoaded fires for every finished page, superseded or not.
            final int load = current_load;
            activity.runOnRenderThread( new Runnable() {
                @Override
                public void run()
                {
                    // The flag is cleared on the render thread right before onLoaded, so native
                    // sees both together. A later LoadUrl keeps it set for its own load.
                    if ( load == load_count )
                    {
                        is_loading = false;
                    }
                    onLoaded( thiz );
                }
            } );
        }
    }
}
