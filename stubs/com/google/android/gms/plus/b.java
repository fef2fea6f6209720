/* Stand-in for Google+ people's result (obfuscated "b.a_2"): status, a page of people and the
 * next page's token. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Status;

public final class b {
    public static class a_2 {
        private final Status status;
        private final com.google.android.gms.plus.a.a.b people;
        private final String next;
        public a_2(Status status, com.google.android.gms.plus.a.a.b people, String next) { this.status = status; this.people = people; this.next = next; }
        public Status b() { return status; }
        public com.google.android.gms.plus.a.a.b c() { return people; }
        /** next page token */
        public String d() { return next; }
    }
}
