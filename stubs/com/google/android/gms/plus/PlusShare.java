/* Stand-in for Google+ PlusShare: the Builder of a share intent. */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.plus.model.people.Person;
import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        public Builder(Activity activity) {}
        public Builder setType(String type) { intent.setType(type); return this; }
        public Builder setText(CharSequence text) { intent.putExtra(Intent.EXTRA_TEXT, text); return this; }
        public Builder setContentUrl(Uri url) { intent.putExtra("content_url", url); return this; }
        /** call-to-action button */
        public Builder addCallToAction(String label, Uri url, String deepLink) {
            intent.putExtra("call_to_action", label).putExtra("call_to_action_url", url).putExtra("call_to_action_deep_link", deepLink);
            return this;
        }
        public Builder setContentDeepLinkId(String deepLink) { intent.putExtra("deep_link", deepLink); return this; }
        /** from a person to recipients */
        public Builder setRecipients(Person from, List<Person> to) {
            ArrayList<String> ids = new ArrayList<>();
            for (Person p : to) ids.add(p.getId());
            intent.putExtra("from", from.getId()).putStringArrayListExtra("recipients", ids);
            return this;
        }
        /**
         * This stub makes no check; the library's getIntent throws when a call-to-action has no
         * content URL or deep link.
         */
        public Intent getIntent() { return intent; }
    }
}
