/* Stand-in for the ad SDK's banner view: loadAd shows one stand-in banner for a set ad unit,
   else reports no fill; callbacks on the main looper. */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;
    private String adUnitId;
    private boolean testing;

    public MoPubView(Context context) { super(context); }
    public MoPubView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setBannerAdListener(BannerAdListener l) { listener = l; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public void setTesting(boolean t) { testing = t; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (adUnitId == null || adUnitId.isEmpty()) { listener.onBannerFailed(this, MoPubErrorCode.NETWORK_NO_FILL); return; }
            removeAllViews();
            TextView ad = new TextView(getContext());
            // The SDK renders a fetched creative; here the banner is only a TextView naming the ad
            // unit, and setTesting changes just its text.
            ad.setText((testing ? "Test ad " : "Ad ") + adUnitId);
            addView(ad);
            listener.onBannerLoaded(this);
        });
    }

    public void destroy() { listener = null; removeAllViews(); }
}
