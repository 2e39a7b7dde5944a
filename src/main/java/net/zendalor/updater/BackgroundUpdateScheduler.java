/*
 * Registers a daily background job with WorkManager that runs UpdateCheckWorker only while a
 * network connection is available. Because the work is unique by name, calling schedule again
 * updates the existing schedule instead of adding a second one, and an older, separately named job
 * is cancelled first.
 */
package net.zendalor.updater;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class BackgroundUpdateScheduler {
    private static final String WORK_NAME = "axis-managed-app-update-check";
    private static final String LEGACY_NUVIO_WORK_NAME = "axis-nuvio-update-check";

    private BackgroundUpdateScheduler() {
    }

    static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The job repeats at most once per 24-hour interval, and each run waits until the network
        // constraint is met.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                UpdateCheckWorker.class,
                24,
                TimeUnit.HOURS
        )
                .setConstraints(constraints)
                .build();

        // The application context is used so the WorkManager lookup is not tied to the caller's
        // lifetime.
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        // Drop the legacy Nuvio-only job; UPDATE keeps an existing managed-app schedule.
        workManager.cancelUniqueWork(LEGACY_NUVIO_WORK_NAME);
        workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
        );
    }
}
