/* Stand-in for the content SDK's open request: records the session open for the configured app. */
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

public class OpenRequest {
    static int opens;
    public void send(Context context) { opens++; Log.i("PlayHaven", "open " + context.getPackageName() + " #" + opens); }
}
