/* Stand-in for Google Play Games' Snapshots results: CommitSnapshotResult and OpenSnapshotResult. */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.Status;

public final class Snapshots {
    public static class CommitSnapshotResult {
        private final Status status;
        public CommitSnapshotResult(Status status) { this.status = status; }
        public Status getStatus() { return status; }
    }

    /**
     * This result carries no conflicting snapshot, unlike the library's getConflictingSnapshot.
     */
    public static class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private final String conflict;
        public OpenSnapshotResult(Status status, Snapshot snapshot, String conflict) { this.status = status; this.snapshot = snapshot; this.conflict = conflict; }
        public Status getStatus() { return status; }
        public Snapshot getSnapshot() { return snapshot; }
        public String getConflictId() { return conflict; }
    }
}
