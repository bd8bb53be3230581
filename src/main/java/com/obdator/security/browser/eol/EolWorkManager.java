/*
 * Background job run by the periodic WorkManager request from UpgradeNotifyCoordinator; it reposts
 * the ongoing upgrade notification, which opens UpgradeHome.
 */
package com.obdator.security.browser.eol;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class EolWorkManager extends Worker {

	private final Context mContext;

	public EolWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
		mContext = context;
	}

	@NonNull
	@Override
	public Result doWork() {
		UpgradeNotifyCoordinator eolCoordinator = new UpgradeNotifyCoordinator(mContext);
		// Below API 23 nothing is posted, yet the job still reports success, so WorkManager never
		// retries it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			eolCoordinator.sendOngoingNotification(mContext, new Intent(mContext, UpgradeHome.class));
		}
		return Result.success();
	}
}
