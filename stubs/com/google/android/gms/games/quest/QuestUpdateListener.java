/* Stand-in for Google Play Games' QuestUpdateListener. */
package com.google.android.gms.games.quest;

public interface QuestUpdateListener { void onQuestCompleted(Quest quest); }
