/* Stand-in for Google Play Games' Games: its API and scope, and the stand-in player's
 * Leaderboards, Achievements, Events, Quests and Snapshots, kept in the
 * client's memory; the screens are intents to start for a result. */
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots.CommitSnapshotResult;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;

public final class Games {
    public static final Scope API = new Scope("games"), SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private static Intent screen(String name) { return new Intent("com.google.android.gms.games.SHOW_" + name); }

    public static final class Leaderboards {
        /**
         * Keeps the last score sent, even a lower one; the library's leaderboard keeps the
         * player's best.
         */
        public static void submitScore(GoogleApiClient client, String board, long score) { client.scores.put(board, score); }
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) { return screen("LEADERBOARDS"); }
        public static Intent getLeaderboardIntent(GoogleApiClient client, String board) { return screen("LEADERBOARD").putExtra("leaderboard", board); }
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) { client.unlocked.add(id); }
        /**
         * Sums without a cap and never unlocks; the library stops at the achievement's total steps
         * and unlocks it there.
         */
        public static void increment(GoogleApiClient client, String id, int n) { client.steps.merge(id, n, Integer::sum); }
        /**
         * Overwrites even with fewer steps; the library never lowers an achievement's steps.
         */
        public static void setSteps(GoogleApiClient client, String id, int n) { client.steps.put(id, n); }
        public static Intent getAchievementsIntent(GoogleApiClient client) { return screen("ACHIEVEMENTS"); }
    }

    public static final class Events {
        public static void increment(GoogleApiClient client, String id, int n) { client.events.merge(id, n, Integer::sum); }
    }

    public static final class Quests {
        /** claim a milestone */
        public static void claim(GoogleApiClient client, String quest, String milestone) { client.claims.add(quest + "/" + milestone); }
        public static Intent getQuestsIntent(GoogleApiClient client, int[] selectors) { return screen("QUESTS").putExtra("selectors", selectors); }
        public static void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) { client.questListener = listener; }
        /** the service's part: a quest of the player is completed, its listener hears it on the main looper */
        public static void complete(GoogleApiClient client, final Quest quest) {
            final QuestUpdateListener listener = client.questListener;
            if (listener != null) GoogleApiClient.post(() -> listener.onQuestCompleted(quest));
        }
    }

    public static final class Snapshots {
        /** open by name (made if missing when asked) */
        public static PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
            byte[] data = client.snapshots.get(name);
            if (data == null && !create) return new PendingResult<>(new OpenSnapshotResult(new Status(4000), null, null));
            return opened(client, name, data == null ? new byte[0] : data);
        }

        /** resolve a conflict with the snapshot chosen */
        public static PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflict, Snapshot chosen) {
            return opened(client, chosen.name, chosen.data);
        }

        /**
         * Ignores the metadata change, which the library saves with the snapshot.
         */
        public static PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
            client.snapshots.put(snapshot.name, snapshot.data.clone());
            return new PendingResult<>(new CommitSnapshotResult(new Status(0)));
        }

        private static PendingResult<OpenSnapshotResult> opened(GoogleApiClient client, String name, byte[] data) {
            Integer answer = client.answers.poll();
            int status = answer == null ? 0 : answer;
            return new PendingResult<>(new OpenSnapshotResult(new Status(status), new Snapshot(name, data.clone()),
                status == 4004 ? name + "/conflict" : null));
        }
    }
}
