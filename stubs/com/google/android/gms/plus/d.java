/* Stand-in for Google+ sharing (obfuscated "d"): the builder (a_2) of a share intent. */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public final class d {
    public static class a_2 {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        public a_2(Activity activity) {}
        /** type */
        public a_2 a(String type) { intent.setType(type); return this; }
        /** text */
        public a_2 a(CharSequence text) { intent.putExtra(Intent.EXTRA_TEXT, text); return this; }
        /** content url */
        public a_2 a(Uri url) { intent.putExtra("content_url", url); return this; }
        /** call-to-action button */
        public a_2 a(String label, Uri url, String deepLink) {
            intent.putExtra("call_to_action", label).putExtra("call_to_action_url", url).putExtra("call_to_action_deep_link", deepLink);
            return this;
        }
        /** content deep link */
        public a_2 b(String deepLink) { intent.putExtra("deep_link", deepLink); return this; }
        /** from a person to recipients */
        public a_2 a(com.google.android.gms.plus.a.a.a_2 from, List<com.google.android.gms.plus.a.a.a_2> to) {
            ArrayList<String> ids = new ArrayList<>();
            for (com.google.android.gms.plus.a.a.a_2 p : to) ids.add(p.h());
            intent.putExtra("from", from.h()).putStringArrayListExtra("recipients", ids);
            return this;
        }
        public Intent a() { return intent; }
    }
}
