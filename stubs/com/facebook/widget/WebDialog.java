/* Stand-in for the Facebook SDK's WebDialog: the requests and feed web dialogs as a plain Dialog
 * that, once shown, completes from the stand-in's graph and closes: requests with "to" = the
 * friends named in the params' "to" (all the friends when none), the feed with a "post_id" (the
 * post is kept in Request.posts). Without an open session it completes with an error. */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

public class WebDialog extends Dialog {
    public interface OnCompleteListener { void onComplete(Bundle values, FacebookException error); }

    public static class Builder {
        private final Context context;
        private final Session session;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        Builder(Context context, Session session, String action, Bundle params) {
            this.context = context;
            this.session = session;
            this.action = action;
            this.params = params;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) { this.listener = listener; return this; }

        public WebDialog build() { return new WebDialog(this); }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context c, Session s, Bundle params) { super(c, s, "apprequests", params); }
    }

    public static class FeedDialogBuilder extends Builder {
        public FeedDialogBuilder(Context c, Session s, Bundle params) { super(c, s, "feed", params); }
    }

    private final Builder b;

    WebDialog(Builder b) {
        super(b.context);
        this.b = b;
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                dismiss();
                complete();
            }
        });
    }

    private void complete() {
        if (b.session == null || !b.session.isOpened()) {
            b.listener.onComplete(null, new FacebookException("No open session"));
            return;
        }
        Bundle v = new Bundle();
        if (b.action.equals("feed")) {
            Request.posts.add(new Request(b.session, "me/feed", b.params, HttpMethod.POST, null));
            v.putString("post_id", Request.me.getId() + "_" + Request.posts.size());
        } else {
            String to = b.params.getString("to");
            String[] ids = to != null ? to.split(",") : new String[Request.friends.size()];
            for (int i = 0; to == null && i < ids.length; i++) ids[i] = Request.friends.get(i).getId();
            v.putStringArray("to", ids);
        }
        b.listener.onComplete(v, null);
    }
}
