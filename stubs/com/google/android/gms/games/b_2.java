/* Stand-in for Google Play Games (obfuscated "b_2"): its API and scope, and the stand-in player's
 * leaderboards (j), achievements (g), events (i), quests (q) and snapshots (s), kept in the
 * client's memory; the screens are intents to start for a result. */
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.d;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.snapshot.Snapshot;

public final class b_2 {
    public static final Scope c_3 = new Scope("games"), b = new Scope("https://www.googleapis.com/auth/games");

    private static Intent screen(String name) { return new Intent("com.google.android.gms.games.SHOW_" + name); }

    public static final class j {
        public static void a(c client, String board, long score) { client.scores.put(board, score); }
        public static Intent a(c client) { return screen("LEADERBOARDS"); }
        public static Intent a(c client, String board) { return screen("LEADERBOARD").putExtra("leaderboard", board); }
    }

    public static final class g {
        public static void a(c client, String id) { client.unlocked.add(id); }
        public static void a(c client, String id, int n) { client.steps.merge(id, n, Integer::sum); }
        public static void b(c client, String id, int n) { client.steps.put(id, n); }
        public static Intent a(c client) { return screen("ACHIEVEMENTS"); }
    }

    public static final class i {
        public static void a(c client, String id, int n) { client.events.merge(id, n, Integer::sum); }
    }

    public static final class q {
        /** claim a milestone */
        public static void a(c client, String quest, String milestone) { client.claims.add(quest + "/" + milestone); }
        public static Intent a(c client, int[] selectors) { return screen("QUESTS").putExtra("selectors", selectors); }
        public static void a(c client, com.google.android.gms.games.quest.d listener) { client.questListener = listener; }
        /** the service's part: a quest of the player is completed, its listener hears it on the main looper */
        public static void complete(c client, final Quest quest) {
            final com.google.android.gms.games.quest.d listener = client.questListener;
            if (listener != null) c.post(() -> listener.onQuestCompleted(quest));
        }
    }

    public static final class s {
        /** open by name (made if missing when asked) */
        public static d<com.google.android.gms.games.snapshot.g.c> a(c client, String name, boolean create) {
            byte[] data = client.snapshots.get(name);
            if (data == null && !create) return new d<>(new com.google.android.gms.games.snapshot.g.c(new Status(4000), null, null));
            return open(client, name, data == null ? new byte[0] : data);
        }

        /** resolve a conflict with the snapshot chosen */
        public static d<com.google.android.gms.games.snapshot.g.c> a(c client, String conflict, Snapshot chosen) {
            return open(client, chosen.name, chosen.data);
        }

        /** commit */
        public static d<com.google.android.gms.games.snapshot.g.a_2> a(c client, Snapshot snapshot, com.google.android.gms.games.snapshot.d change) {
            client.snapshots.put(snapshot.name, snapshot.data.clone());
            return new d<>(new com.google.android.gms.games.snapshot.g.a_2(new Status(0)));
        }

        private static d<com.google.android.gms.games.snapshot.g.c> open(c client, String name, byte[] data) {
            Integer answer = client.answers.poll();
            int status = answer == null ? 0 : answer;
            return new d<>(new com.google.android.gms.games.snapshot.g.c(new Status(status), new Snapshot(name, data.clone()),
                status == 4004 ? name + "/conflict" : null));
        }
    }
}
