/*
 * Builds a plain text screen for the one managed app named by the launch intent's
 * "managed_app_key" extra, after scheduling the background check and making sure the Home channel
 * exists. Each launch reads what the worker last stored, from UpdateCheckWorker's preferences
 * under per-app keys built by UpdateCheckWorker.key. A missing status means no check has run, and
 * then no other field is read. A failure to publish the Home channel is written on the screen and
 * does not stop the launch.
 */
package net.zendalor.updater;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * The launcher's, the Home channel's and the cards' entry point. It keeps the daily check and the
 * Home channel in place and shows the chosen app with what the background check last recorded.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra may be absent; MainActivityTest expects a launch with a bare intent to show
        // NUVIO.
        ManagedApp app = ManagedAppRegistry.byKey(getIntent().getStringExtra("managed_app_key"));
        // Runs on every launch; BackgroundUpdateSchedulerTest shows that repeated calls still
        // leave a single unique work.
        BackgroundUpdateScheduler.schedule(this);

        StringBuilder text = new StringBuilder(app.upperName()).append('\n');
        // The IOException is caught so that the stored status is still shown below the error line.
        try {
            TvHomeCardManager.ensureDefaultChannel(this);
        } catch (IOException e) {
            text.append("Home channel unavailable: ").append(e.getMessage()).append('\n');
        }

        SharedPreferences prefs = getSharedPreferences(UpdateCheckWorker.PREFS, MODE_PRIVATE);
        String status = prefs.getString(UpdateCheckWorker.key(app, "last_background_status"), null);
        if (status == null) {
            text.append("No background check has run yet.");
        } else {
            // A missing run time falls back to 0L, so the date shown is the epoch start in local
            // time.
            text.append("Last check: ").append(status)
                    .append("\nApproved code: ").append(code(prefs, app, "last_background_approved_code"))
                    .append("\nInstalled code: ").append(code(prefs, app, "last_background_installed_code"))
                    .append("\nChecked at: ").append(DateFormat.getDateTimeInstance().format(new Date(
                            prefs.getLong(UpdateCheckWorker.key(app, "last_background_run_epoch_ms"), 0L))));
            String error = prefs.getString(UpdateCheckWorker.key(app, "last_background_error"), null);
            if (error != null) {
                text.append("\nError: ").append(error);
            }
        }

        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }

    /**
     * Reads with a default of -1, so an absent key gives "none", as does any negative stored
     * value; a stored 140 gives "140".
     */
    private static String code(SharedPreferences prefs, ManagedApp app, String name) {
        long value = prefs.getLong(UpdateCheckWorker.key(app, name), -1L);
        return value < 0L ? "none" : String.valueOf(value);
    }
}
