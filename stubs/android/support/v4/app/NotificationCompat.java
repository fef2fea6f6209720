/* Stand-in for the support library's NotificationCompat: Builder, BigTextStyle and InboxStyle,
 * each handing on to the framework's Notification.Builder. */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class InboxStyle {
        final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle setSummaryText(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        public InboxStyle addLine(CharSequence line) {
            style.addLine(line);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setContentInfo(CharSequence info) { builder.setContentInfo(info); return this; }
        /**
         * A null style throws NullPointerException in this stub, while the support library's
         * setStyle accepts null and clears the style.
         */
        public Builder setStyle(BigTextStyle style) { builder.setStyle(style.style); return this; }
        public Builder setStyle(InboxStyle style) { builder.setStyle(style.style); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setGroup(String group) { builder.setGroup(group); return this; }
        public Builder setGroupSummary(boolean summary) { builder.setGroupSummary(summary); return this; }
        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        public Builder setSound(Uri sound) { builder.setSound(sound); return this; }

        public Notification build() {
            return builder.build();
        }
    }
}
