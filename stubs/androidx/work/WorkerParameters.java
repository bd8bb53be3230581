/*
 * Stands in for androidx.work.WorkerParameters of the AndroidX WorkManager library (served only as
 * an AAR with a dozen AAR dependencies and a manifest initializer). Only what this project calls.
 */
package androidx.work;

/**
 * Handed to each Worker's constructor. The work of this project takes no input data, so the
 * stand-in carries none; only WorkManager creates one.
 */
public final class WorkerParameters {

    WorkerParameters() {
    }
}
