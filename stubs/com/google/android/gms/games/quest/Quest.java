/* Stand-in for Google Play Games' Quest: its id and current milestone. */
package com.google.android.gms.games.quest;

public class Quest {
    private final String id;
    private final Milestone milestone;
    public Quest(String id, Milestone milestone) { this.id = id; this.milestone = milestone; }
    public String getQuestId() { return id; }
    public Milestone getCurrentMilestone() { return milestone; }
}
