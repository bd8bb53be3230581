/*
 * Stands in for androidx.work.Worker of the AndroidX WorkManager library (served only as an AAR
 * with a dozen AAR dependencies and a manifest initializer). Only what this project calls.
 */
package androidx.work;

import android.content.Context;

/**
 * A worker whose doWork runs synchronously on WorkManager's background thread.
 */
public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Called on the background thread, once per run.
     */
    public abstract Result doWork();
}
