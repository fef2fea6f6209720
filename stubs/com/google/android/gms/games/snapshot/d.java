/* Stand-in for Google Play Games' snapshot metadata change (obfuscated "d") and its builder. */
package com.google.android.gms.games.snapshot;

public class d {
    public final String description;
    d(String description) { this.description = description; }

    public static class a_2 {
        private String description;
        public a_2 a(String description) { this.description = description; return this; }
        public d a() { return new d(description); }
    }
}
