/* Stand-in for the content SDK's placement: preload readies one stand-in content for a placement
   the configured service knows (a non-empty tag), else fails; callbacks on the main looper. */
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Placement {
    private final String tag;
    private PlacementListener listener;

    public Placement(String tag) { this.tag = tag; }

    public String getPlacementTag() { return tag; }
    public void setListener(PlacementListener l) { listener = l; }

    public void preload(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean loaded = PlayHaven.configured() && tag != null && !tag.isEmpty();
            if (listener == null) return;
            if (loaded) listener.contentLoaded(this);
            else listener.contentFailed(this, new PlayHavenException("unknown placement " + tag));
        });
    }
}
