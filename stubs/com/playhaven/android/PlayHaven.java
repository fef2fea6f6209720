/* Stand-in for the content SDK's configuration: keeps the app token, secret and log level. */
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

public class PlayHaven {
    static String token, secret;
    static int logLevel = Log.WARN;

    public static void configure(Context context, String appToken, String appSecret) throws PlayHavenException {
        if (appToken == null || appToken.isEmpty() || appSecret == null || appSecret.isEmpty())
            throw new PlayHavenException("token and secret are required");
        token = appToken;
        secret = appSecret;
    }

    static boolean configured() { return token != null; }
    public static void setLogLevel(int level) { logLevel = level; }
}
