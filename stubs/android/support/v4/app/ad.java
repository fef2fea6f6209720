/* Stand-in for the support library's NotificationCompat (obfuscated "ad"): d is the builder, c the
 * big-text style and f the inbox style, each handing on to the framework's Notification.Builder. */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class ad {
    public static class c {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class f {
        final Notification.InboxStyle style = new Notification.InboxStyle();

        public f a(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        public f b(CharSequence line) {
            style.addLine(line);
            return this;
        }
    }

    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        public d a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public d b(int defaults) { builder.setDefaults(defaults); return this; }
        public d a(CharSequence title) { builder.setContentTitle(title); return this; }
        public d b(CharSequence text) { builder.setContentText(text); return this; }
        public d c(CharSequence info) { builder.setContentInfo(info); return this; }
        public d a(c style) { builder.setStyle(style.style); return this; }
        public d a(f style) { builder.setStyle(style.style); return this; }
        public d a(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public d a(String group) { builder.setGroup(group); return this; }
        public d b(boolean summary) { builder.setGroupSummary(summary); return this; }
        public d a(int icon) { builder.setSmallIcon(icon); return this; }
        public d a(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        public d a(Uri sound) { builder.setSound(sound); return this; }

        public Notification a() {
            return builder.build();
        }
    }
}
