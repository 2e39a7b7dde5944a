/*
 * Launches MainActivity through Robolectric with a test WorkManager and reads the single TextView
 * the activity sets as its content. A first launch with a bare intent must leave one unique work
 * and one Home channel, and show NUVIO with the no-run message. A status is then written for
 * AXIS_IPTV into the worker's preferences, and a launch naming "axis_iptv" must show that status.
 */
package net.zendalor.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // onCreate calls BackgroundUpdateScheduler.schedule, which needs a WorkManager to be set
        // up before any launch.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    @Test
    public void launchSchedulesCheckPublishesChannelAndShowsTheChosenApp() throws Exception {
        String text = screenText(new Intent());
        List<WorkInfo> works = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("axis-managed-app-update-check").get();
        assertEquals(1, works.size());
        assertEquals(1, new PreviewChannelHelper(context).getAllChannels().size());
        assertTrue(text, text.contains("NUVIO"));
        assertTrue(text, text.contains("No background check has run yet."));

        context.getSharedPreferences(UpdateCheckWorker.PREFS, Context.MODE_PRIVATE).edit()
                .putString(UpdateCheckWorker.key(ManagedAppRegistry.AXIS_IPTV, "last_background_status"), "up-to-date")
                .apply();
        text = screenText(new Intent().putExtra("managed_app_key", "axis_iptv"));
        // startsWith also proves that no Home channel error was appended, since any such error
        // would follow the name directly.
        assertTrue(text, text.startsWith("AXIS IPTV\nLast check: up-to-date"));
    }

    private static String screenText(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setContentView puts the TextView as the first child of the android.R.id.content frame.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getText().toString();
    }
}
