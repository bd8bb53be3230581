/*
 * Stands in for androidx.work.ListenableWorker of the AndroidX WorkManager library (served only as
 * an AAR with a dozen AAR dependencies and a manifest initializer). Only what this project calls.
 */
package androidx.work;

import android.content.Context;

/**
 * A unit of work that WorkManager creates through its (Context, WorkerParameters) constructor for
 * each run.
 */
public abstract class ListenableWorker {

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        // The workers of this project keep the Context themselves, so nothing is stored here.
    }

    /**
     * What a run reports back to WorkManager; the work of this project only ever succeeds.
     */
    public static final class Result {

        /**
         * The work finished; a periodic request runs again at its next interval.
         */
        public static Result success() {
            return new Result();
        }

        private Result() {
        }

        @Override
        public String toString() {
            return "Success";
        }
    }
}
