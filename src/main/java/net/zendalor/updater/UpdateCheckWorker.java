/*
 * Runs in the background and checks each managed app in turn: it downloads and validates the app's
 * update manifest, compares the approved version code with the installed one, and adds or removes
 * that app's TV Home card. Progress and outcome are written to a private preferences file, under
 * keys suffixed with the app key. A failure for one app does not stop the checks for the others.
 * The overall result is retry if any app hit an I/O error, else failure if any hit another error,
 * else success.
 */
package net.zendalor.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UpdateCheckWorker extends Worker {
    /**
     * PREFS is package-visible, as is key(), so other classes in the package can name the same
     * file and keys.
     */
    static final String PREFS = "axis_updater_background";

    public UpdateCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean anyRetry = false;
        boolean anyFailure = false;

        for (ManagedApp app : ManagedAppRegistry.ALL) {
            // The start is recorded with version codes of -1, which recordStatus skips, so codes
            // from the previous run stay until they are replaced.
            recordStatus(context, app, "started", -1L, -1L, null);
            try {
                JSONObject manifest = fetchManifest(app);
                // versionCode has already been checked as positive in fetchManifest, and version
                // falls back to a generic label when it is absent.
                long approvedVersionCode = manifest.getLong("versionCode");
                String approvedVersionName = manifest.optString("version", "new version");
                long installedVersionCode = -1L;
                boolean updateAvailable = false;
                try {
                    PackageInfo installed = context.getPackageManager().getPackageInfo(app.packageName, 0);
                    installedVersionCode = longVersionCode(installed);
                    // Only a strictly higher approved code counts: approved 42 against installed
                    // 41 is an update, while 42 against 42 is not.
                    updateAvailable = approvedVersionCode > installedVersionCode;
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Not installed: no update card is shown.
                }
                // This runs for not-installed apps too, and with updateAvailable false it removes
                // any stale card left from an earlier run.
                TvHomeCardManager.syncUpdateCard(context, app, updateAvailable, approvedVersionName,
                        approvedVersionCode);
                // The status is home-card-published when an update exists, not-installed when the
                // package lookup failed and left the installed code at -1, and otherwise
                // up-to-date.
                recordStatus(
                        context,
                        app,
                        updateAvailable
                                ? "home-card-published"
                                : installedVersionCode < 0L ? "not-installed" : "up-to-date",
                        approvedVersionCode,
                        installedVersionCode,
                        null
                );
            } catch (IOException e) {
                // IOException covers network errors, a non-200 manifest response and provider
                // errors from syncUpdateCard, all treated as transient.
                anyRetry = true;
                recordStatus(context, app, "retry-network", -1L, -1L, e.toString());
            } catch (Exception e) {
                // Everything else, including the manifest's SecurityExceptions, the size cap and
                // JSON errors, is recorded as a failure for this run.
                anyFailure = true;
                recordStatus(context, app, "failed", -1L, -1L, e.toString());
            }
        }
        // Retry takes precedence over failure, so a single transient error makes the whole job
        // retry and every app is checked again.
        if (anyRetry) return Result.retry();
        if (anyFailure) return Result.failure();
        return Result.success();
    }

    /**
     * Builds per-app keys, for example key(NUVIO, "last_background_status") gives
     * last_background_status_nuvio.
     */
    static String key(ManagedApp app, String name) {
        return name + '_' + app.key;
    }

    /**
     * The status and timestamp are written on every call, but version codes only when they are
     * non-negative, so -1 keeps the earlier value. A null error removes the stored message, so a
     * clean run erases an old error.
     */
    private void recordStatus(
            Context context,
            ManagedApp app,
            String status,
            long approvedVersionCode,
            long installedVersionCode,
            @Nullable String error
    ) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key(app, "last_background_status"), status)
                .putLong(key(app, "last_background_run_epoch_ms"), System.currentTimeMillis());
        if (approvedVersionCode >= 0L) {
            editor.putLong(key(app, "last_background_approved_code"), approvedVersionCode);
        }
        if (installedVersionCode >= 0L) {
            editor.putLong(key(app, "last_background_installed_code"), installedVersionCode);
        }
        if (error == null) {
            editor.remove(key(app, "last_background_error"));
        } else {
            editor.putString(key(app, "last_background_error"), error);
        }
        editor.apply();
    }

    /**
     * Fetches the manifest with a timestamp query parameter and 15-second connect and read
     * timeouts. The manifest is rejected unless it names this app's package, has a positive
     * versionCode, has an HTTPS download URL on the asset host and has a 64-digit hex sha256.
     */
    private JSONObject fetchManifest(ManagedApp app) throws Exception {
        HttpURLConnection connection = UpdateSecurity.openAssetsConnection(
                UpdateSecurity.cacheBust(app.manifestUrl),
                15_000,
                15_000,
                "AxisStreamingToolkit/1.3.0-background"
        );
        int status = connection.getResponseCode();
        // openAssetsConnection disables redirect following, so a redirect arrives here as a 3xx
        // status and is rejected like any other non-200 response.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Manifest returned HTTP " + status);
        }

        byte[] bytes;
        // The connection is disconnected whether reading succeeds or throws, and readLimited caps
        // the body at 64 KiB.
        try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
            bytes = UpdateSecurity.readLimited(input, UpdateSecurity.MAX_MANIFEST_BYTES);
        } finally {
            connection.disconnect();
        }

        JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!app.packageName.equals(manifest.getString("packageName"))) {
            throw new SecurityException("Unexpected package in manifest");
        }
        if (manifest.getLong("versionCode") <= 0L) {
            throw new SecurityException("Manifest contains invalid version information");
        }
        UpdateSecurity.validateAssetUrl(manifest.getString("downloadUrl"));
        UpdateSecurity.requireSha256(manifest.getString("sha256"));
        return manifest;
    }

    /**
     * getLongVersionCode exists from API 28; earlier versions expose only the int versionCode
     * field.
     */
    private long longVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }
}
