/*
 * Checks that scheduling is idempotent and moves off an older unique work name. A one-hour-delayed
 * request is first enqueued under "axis-nuvio-update-check", then schedule is called twice. The
 * test expects exactly one work under "axis-managed-app-update-check" and the older work
 * cancelled.
 */
package net.zendalor.updater;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateSchedulerTest {
    @Test
    public void repeatedScheduleKeepsOneWorkAndCancelsTheLegacyOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        WorkManager workManager = WorkManager.getInstance(context);
        // The one-hour delay keeps this request enqueued, so its state at the end comes from
        // schedule and not from having run.
        workManager.enqueueUniqueWork("axis-nuvio-update-check", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(UpdateCheckWorker.class)
                        .setInitialDelay(1, TimeUnit.HOURS).build());

        BackgroundUpdateScheduler.schedule(context);
        BackgroundUpdateScheduler.schedule(context);

        // A single entry after two calls shows that the second call did not add another work.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("axis-managed-app-update-check").get().size());
        assertEquals(WorkInfo.State.CANCELLED,
                workManager.getWorkInfosForUniqueWork("axis-nuvio-update-check").get().get(0).getState());
    }
}
