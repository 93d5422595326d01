/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** A replicator's state at one moment: activity level, progress and the last error, if any. */
public final class ReplicatorStatus {
    private final ReplicatorActivityLevel activityLevel;
    private final Progress progress;
    private final CouchbaseLiteException error;

    ReplicatorStatus(ReplicatorActivityLevel activityLevel, long completed, long total, CouchbaseLiteException error) {
        this.activityLevel = activityLevel;
        this.progress = new Progress(completed, total);
        this.error = error;
    }

    public ReplicatorActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public Progress getProgress() {
        return progress;
    }

    /** Why the last pass failed, null when it did not. */
    public CouchbaseLiteException getError() {
        return error;
    }

    /** Documents transferred since the replicator was started, of those it has found to transfer. */
    public static final class Progress {
        private final long completed;
        private final long total;

        Progress(long completed, long total) {
            this.completed = completed;
            this.total = total;
        }

        public long getCompleted() {
            return completed;
        }

        public long getTotal() {
            return total;
        }
    }
}
