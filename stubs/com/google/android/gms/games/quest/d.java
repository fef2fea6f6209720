/* Stand-in for Google Play Games' quest listener (obfuscated "d"). */
package com.google.android.gms.games.quest;

public interface d { void onQuestCompleted(Quest quest); }
