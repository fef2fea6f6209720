/* Stand-in for Google Play Games' snapshot results (obfuscated "g"): commit (a_2) and open (c). */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.Status;

public final class g {
    public static class a_2 {
        private final Status status;
        public a_2(Status status) { this.status = status; }
        public Status b() { return status; }
    }

    public static class c {
        private final Status status;
        private final Snapshot snapshot;
        private final String conflict;
        public c(Status status, Snapshot snapshot, String conflict) { this.status = status; this.snapshot = snapshot; this.conflict = conflict; }
        public Status b() { return status; }
        public Snapshot c() { return snapshot; }
        /** conflict id */
        public String d() { return conflict; }
    }
}
