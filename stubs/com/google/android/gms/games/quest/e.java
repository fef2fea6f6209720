/* Stand-in for Google Play Games' quest selectors (obfuscated "e"): "a" selects every quest state. */
package com.google.android.gms.games.quest;

public final class e {
    public static final int[] a = {1, 2, 3, 4, 5, 6};
}
