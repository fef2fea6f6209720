/* Stand-in for Google Play Games' Quests selectors: SELECT_ALL_QUESTS selects every quest state. */
package com.google.android.gms.games.quest;

public final class Quests {
    public static final int[] SELECT_ALL_QUESTS = {1, 2, 3, 4, 5, 6};
}
