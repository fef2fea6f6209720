/*
 * Builds an overlay over the current Unity activity that holds a web view, a progress bar and
 * close controls, and keeps it hidden until setVisible(true). The constructor inflates the layout,
 * adds it to the activity's content at full size, and only then looks up the child views by id
 * through the activity. The caller's object is used both as a click listener, on either the hitbox
 * button or the close button, and as the web view's client. A chrome client drives the progress
 * bar from page-load progress. remove detaches the overlay and drops its root reference, after
 * which setVisible and remove no longer work.
 */
package com.galvarex.web;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.unity3d.player.UnityPlayer;

import galvarex.com.core.R;

public class WebViewContainer
{
    private static final String TAG           = "WebViewContainer";

    private ConstraintLayout        m_rootLayout;
    private android.webkit.WebView  m_webView;
    private ProgressBar             m_progressBar;

    public WebViewContainer(WebView webViewClient_, boolean useHitbox, double hitboxWidthRatio, double hitboxHeightRatio, String closeText)
    {
        Log.d(TAG, "Constructor");

        Activity activity = UnityPlayer.currentActivity;
        View rootView = activity.getWindow().getDecorView().getRootView();

        // The decor root is passed only so the layout's own params are resolved; false keeps it
        // from being attached there, because addContentView attaches it below.
        if( rootView instanceof ViewGroup )
        {
            m_rootLayout = (ConstraintLayout)LayoutInflater.from(activity).inflate(
                    R.layout.webview, (ViewGroup)rootView, false);
        }
        else
        {
            m_rootLayout = (ConstraintLayout)LayoutInflater.from(activity).inflate(R.layout.webview, null);
        }

        m_rootLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        activity.addContentView(m_rootLayout, rootLayoutParams);

        // These lookups go through the activity, so they only find the views after addContentView
        // has put the layout into the window.
        m_webView = (android.webkit.WebView)activity.findViewById(R.id.webView);
        m_progressBar = (ProgressBar)activity.findViewById(R.id.progressBar);

        ImageButton closeButton = (ImageButton)activity.findViewById(R.id.closeButton);
        // With a hitbox, only the hitbox button receives the click listener, and the close button
        // gets none.
        if( useHitbox )
        {
            Button hitbox = (Button)activity.findViewById(R.id.hitboxButton);
            hitbox.setOnClickListener(webViewClient_);

            View parentLayout = (View)hitbox.getParent();
            // The minimum size is a fraction of the root view's current size, truncated to int; a
            // ratio of 0.1 on a 1080-pixel-wide root gives at least 108 pixels.
            hitbox.setMinimumWidth((int)(rootView.getWidth() * hitboxWidthRatio));
            hitbox.setMinimumHeight((int)(rootView.getHeight() * hitboxHeightRatio));
        }
        else
        {
            closeButton.setOnClickListener(webViewClient_);
        }

        TextView closeTextView = (TextView)activity.findViewById(R.id.closeText);
        closeTextView.setText(closeText);

        m_webView.setWebViewClient(webViewClient_);
        m_webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress)
            {
                // Progress below 100 shows and updates the bar; reaching 100 hides it.
                if( newProgress < 100 )
                {
                    m_progressBar.setVisibility(View.VISIBLE);
                    m_progressBar.setProgress(newProgress);
                }
                else
                {
                    m_progressBar.setVisibility(View.GONE);
                }
            }
        });

        m_webView.setFocusable(true);
        // Focusable in touch mode lets a tap give the page focus, which it needs for keyboard
        // input.
        m_webView.setFocusableInTouchMode(true);
    }

    public void loadUrl(String url)
    {
        m_webView.loadUrl(url);
    }

    public void remove()
    {
        // Removes the overlay from the parent that addContentView attached it to.
        ViewGroup parent = (ViewGroup)m_rootLayout.getParent();
        parent.removeView(m_rootLayout);
        m_rootLayout = null;
    }

    public void setJavaScriptEnabled(boolean value)
    {
        m_webView.getSettings().setJavaScriptEnabled(value);
    }

    public void setVisible(boolean showFlag)
    {
        if( showFlag )
        {
            m_rootLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            m_rootLayout.setVisibility(View.GONE);
        }
    }
}
