/*
 * Stands in for androidx.work.WorkRequest of the AndroidX WorkManager library (served only as an
 * AAR with a dozen AAR dependencies and a manifest initializer). Only what this project calls.
 */
package androidx.work;

/**
 * Which Worker class to run and how often; built by a subclass's Builder, handed to
 * WorkManager.enqueue.
 */
public abstract class WorkRequest {

    final Class<? extends ListenableWorker> mWorkerClass;
    final long mIntervalMillis;

    WorkRequest(Class<? extends ListenableWorker> workerClass, long intervalMillis) {
        mWorkerClass = workerClass;
        mIntervalMillis = intervalMillis;
    }
}
