/* Stand-in for Google Play Games' quest Milestone: its id and reward data. */
package com.google.android.gms.games.quest;

public class Milestone {
    private final String id;
    private final byte[] reward;
    public Milestone(String id, byte[] reward) { this.id = id; this.reward = reward; }
    public String getMilestoneId() { return id; }
    public byte[] getCompletionRewardData() { return reward; }
}
