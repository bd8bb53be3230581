/*
 * Stands in for androidx.work.WorkManager of the AndroidX WorkManager library (served only as an
 * AAR with a dozen AAR dependencies and a manifest initializer). Only what this project calls.
 */
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs enqueued work in this process on one background thread: a periodic request runs its
 * Worker at once and then again every interval, for as long as the process lives. Nothing is
 * persisted, and there are no constraints or backoff.
 */
public final class WorkManager {

    private static final String TAG = "WorkManager";

    private static WorkManager sInstance;

    /**
     * The one background thread of the process; work is timed by its Looper, so SystemClock
     * decides when a delayed run is due (Robolectric's clock, under Robolectric).
     */
    private static Handler sHandler;

    private final Context mContext;

    /** The unique work names enqueued on this instance. */
    private final Set<String> mUniqueNames = new HashSet<>();

    private WorkManager(Context context) {
        mContext = context;
    }

    /**
     * The real library is handed the Application by an initializer in its merged manifest; the
     * stand-in asks the process for its current Application instead. Work belongs to that
     * Application: when another one replaces it (a new Robolectric test), the pending work of the
     * old one is dropped with the old instance.
     */
    public static synchronized WorkManager getInstance() {
        Context application = currentApplication();
        if (application == null) {
            throw new IllegalStateException("WorkManager is not initialized: no Application yet");
        }
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        if (sInstance == null || sInstance.mContext != application) {
            sHandler.removeCallbacksAndMessages(null);
            sInstance = new WorkManager(application);
        }
        return sInstance;
    }

    public void enqueue(WorkRequest workRequest) {
        sHandler.post(new WorkRun(workRequest));
    }

    /**
     * With KEEP, the one policy this project uses, a name already enqueued keeps its work and the
     * new request is dropped.
     */
    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName,
            ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy, PeriodicWorkRequest periodicWork) {
        if (mUniqueNames.add(uniqueWorkName)) {
            enqueue(periodicWork);
        }
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot reach the current Application", e);
            return null;
        }
    }

    /**
     * One enqueued request: each run makes a new Worker, as the real library does, and a failing
     * run is logged without ending the period.
     */
    private final class WorkRun implements Runnable {

        private final WorkRequest mRequest;

        WorkRun(WorkRequest request) {
            mRequest = request;
        }

        @Override
        public void run() {
            try {
                Worker worker = (Worker) mRequest.mWorkerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(mContext, new WorkerParameters());
                ListenableWorker.Result result = worker.doWork();
                Log.d(TAG, mRequest.mWorkerClass.getName() + ": " + result);
            } catch (Exception e) {
                Log.e(TAG, mRequest.mWorkerClass.getName() + " failed", e);
            }
            synchronized (WorkManager.class) {
                if (sInstance == WorkManager.this) {
                    sHandler.postDelayed(this, mRequest.mIntervalMillis);
                }
            }
        }
    }
}
