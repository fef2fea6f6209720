/* Stand-in for the ad SDK's banner layout (obfuscated name): a View that holds one stand-in banner. */
package com.ironsource.c;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class l extends FrameLayout {
    public final g_2 size;
    com.ironsource.c.f.b listener;
    public l(Activity activity, g_2 size) { super(activity); this.size = size; }
    public void setBannerListener(com.ironsource.c.f.b listener) { this.listener = listener; }
    void show(String placement) { removeAllViews(); TextView t = new TextView(getContext()); t.setText("Ad: " + placement); addView(t); }
}
