/*
 * Stands in for androidx.work.PeriodicWorkRequest of the AndroidX WorkManager library (served only
 * as an AAR with a dozen AAR dependencies and a manifest initializer). Only what this project calls.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

/**
 * Work that runs once when enqueued and then again every interval.
 */
public final class PeriodicWorkRequest extends WorkRequest {

    PeriodicWorkRequest(Class<? extends ListenableWorker> workerClass, long intervalMillis) {
        super(workerClass, intervalMillis);
    }

    public static final class Builder {

        private final Class<? extends ListenableWorker> mWorkerClass;
        private final long mIntervalMillis;

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval,
                TimeUnit repeatIntervalTimeUnit) {
            mWorkerClass = workerClass;
            mIntervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(mWorkerClass, mIntervalMillis);
        }
    }
}
