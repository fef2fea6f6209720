/* Stand-in for the Facebook SDK's FacebookDialog: the share and Open Graph action dialogs of the
 * Facebook app. They can be presented when that app is installed (PackageManager); presenting
 * starts it (action PRESENT) for a result, which comes back through UiLifecycleHelper. */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.facebook.model.OpenGraphAction;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FacebookDialog {
    public static final String APP = "com.facebook.katana", PRESENT = "com.facebook.PRESENT";
    public static final String DID_COMPLETE = "didComplete", COMPLETION_GESTURE = "completionGesture";
    public static final int REQUEST_CODE = 0xFB;

    public enum ShareDialogFeature { SHARE_DIALOG }

    public enum OpenGraphActionDialogFeature { OG_ACTION_DIALOG }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
        final String callId = UUID.randomUUID().toString();

        public int getRequestCode() { return REQUEST_CODE; }
    }

    private final Activity activity;
    private final Intent intent;

    FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    private static boolean appInstalled(Context c) {
        try {
            c.getPackageManager().getPackageInfo(APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This check and canPresentOpenGraphActionDialog ignore the features and only test that the
     * Facebook app is installed; the SDK also checks that the installed app's version supports the
     * asked features.
     */
    public static boolean canPresentShareDialog(Context c, ShareDialogFeature... features) { return appInstalled(c); }

    public static boolean canPresentOpenGraphActionDialog(Context c, OpenGraphActionDialogFeature... features) {
        return appInstalled(c);
    }

    public static boolean getNativeDialogDidComplete(Bundle result) { return result.getBoolean(DID_COMPLETE); }

    public static String getNativeDialogCompletionGesture(Bundle result) { return result.getString(COMPLETION_GESTURE); }

    public PendingCall present() {
        PendingCall call = new PendingCall();
        activity.startActivityForResult(intent.putExtra("callId", call.callId), call.getRequestCode());
        return call;
    }

    private static Intent intent(String dialog) { return new Intent(PRESENT).setPackage(APP).putExtra("dialog", dialog); }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Intent intent = intent("share");

        public ShareDialogBuilder(Activity activity) { this.activity = activity; }

        private ShareDialogBuilder put(String key, String value) { intent.putExtra(key, value); return this; }

        public ShareDialogBuilder setName(String s) { return put("name", s); }

        public ShareDialogBuilder setCaption(String s) { return put("caption", s); }

        public ShareDialogBuilder setDescription(String s) { return put("description", s); }

        public ShareDialogBuilder setLink(String s) { return put("link", s); }

        public ShareDialogBuilder setPicture(String s) { return put("picture", s); }

        public FacebookDialog build() { return new FacebookDialog(activity, intent); }
    }

    public static class OpenGraphActionDialogBuilder {
        private final Activity activity;
        private final Intent intent = intent("og_action");

        public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String actionType,
                String previewPropertyName) {
            this.activity = activity;
            intent.putExtra("action", action.toString()).putExtra("actionType", actionType)
                    .putExtra("previewPropertyName", previewPropertyName);
        }

        public OpenGraphActionDialogBuilder setImageAttachmentsForAction(List<Bitmap> images, boolean isUserGenerated) {
            intent.putParcelableArrayListExtra("images", new ArrayList<Bitmap>(images))
                    .putExtra("userGenerated", isUserGenerated);
            return this;
        }

        public FacebookDialog build() { return new FacebookDialog(activity, intent); }
    }
}
