/* Stand-in for the ad SDK's banner layout, com.ironsource.mediationsdk.IronSourceBannerLayout: a View that holds
   one stand-in banner. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    public final ISBannerSize size;
    BannerListener listener;
    public IronSourceBannerLayout(Activity activity, ISBannerSize size) { super(activity); this.size = size; }
    public void setBannerListener(BannerListener listener) { this.listener = listener; }
    void show(String placement) { removeAllViews(); TextView t = new TextView(getContext()); t.setText("Ad: " + placement); addView(t); }
}
