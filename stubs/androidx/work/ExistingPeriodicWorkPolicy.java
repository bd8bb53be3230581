/*
 * Stands in for androidx.work.ExistingPeriodicWorkPolicy of the AndroidX WorkManager library (see
 * WorkManager). Only what this project uses.
 */
package androidx.work;

/**
 * What enqueueUniquePeriodicWork does when work of that name is already enqueued.
 */
public enum ExistingPeriodicWorkPolicy {
    /** The enqueued work stays and the new request is dropped. */
    KEEP
}
