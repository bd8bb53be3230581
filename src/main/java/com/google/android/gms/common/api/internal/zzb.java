/*
 * Runs a subclass's call against a client and fails a TaskCompletionSource with whatever that call
 * throws. Remote errors become an ApiException built from a Status, and runtime errors pass
 * through unchanged.
 */
package com.google.android.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

abstract class zzb<T> extends zza {
    protected final TaskCompletionSource<T> zzejm;

    public zzb(int i, TaskCompletionSource<T> taskCompletionSource) {
        super(i);
        this.zzejm = taskCompletionSource;
    }

    @Override
    public void zza(zzae target, boolean flag) {
    }

    @Override
    public final void zza(zzbo<?> client) throws DeadObjectException {
        try {
            zzb(client);
        } catch (DeadObjectException e) {
            // The task is failed, but a dead binder is still reported to the caller.
            zzs(zza.access$1400(e));
            throw e;
        } catch (RemoteException e) {
            // Any other RemoteException is swallowed once the task has been failed.
            zzs(zza.access$1400(e));
        } catch (RuntimeException e) {
            zza(e);
        }
    }

    protected abstract void zzb(zzbo<?> client) throws RemoteException;

    public void zza(RuntimeException runtimeException) {
        // trySetException leaves a task that is already complete unchanged instead of throwing, so
        // a second failure report is harmless.
        this.zzejm.trySetException(runtimeException);
    }

    @Override
    public void zzs(Status status) {
        this.zzejm.trySetException(new ApiException(status));
    }
}
