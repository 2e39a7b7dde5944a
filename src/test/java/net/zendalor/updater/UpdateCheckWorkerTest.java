/*
 * Runs UpdateCheckWorker against manifests that AssetsHost serves from a temporary folder, with
 * packages installed through Robolectric's package manager shadow. It then checks the per-app
 * status strings and codes in the worker's preferences. One test enqueues through the scheduler
 * and releases the work with the test driver. The others call doWork directly on the calling
 * thread. The cases are a published card for a pending update, up-to-date, not-installed, a retry
 * that wins over another app's failure, and rejected manifests.
 */
package net.zendalor.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.zendalor.tv.AssetsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckWorkerTest {
    /**
     * 64 hex characters; UpdateSecurityTest shows that requireSha256 rejects 65.
     */
    private static final String SHA = "ab".repeat(32);
    /**
     * An https URL on the assets host, the form validateAssetUrl accepts in UpdateSecurityTest.
     */
    private static final String APK = "https://assets.updates.example/app.apk";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown; the manifest files written later are read
        // from the folder on each request.
        server = AssetsHost.serve(folder.getRoot().toPath());
        prefs = context.getSharedPreferences(UpdateCheckWorker.PREFS, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void enqueuedCheckPublishesCardForPendingUpdate() throws Exception {
        // Only this test goes through WorkManager; the others call doWork directly and need no
        // test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Installed 131 against an approved 140 makes NUVIO pending, while net.zendalor.iptv is
        // never installed and so ends as "not-installed".
        install("com.nuvio.tv", 131);
        manifest("nuvio-update.json", "com.nuvio.tv", 140, APK, SHA);
        manifest("axis-iptv-update.json", "net.zendalor.iptv", 7, APK, SHA);
        BackgroundUpdateScheduler.schedule(context);
        UUID id = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("axis-managed-app-update-check").get().get(0).getId();
        // Releasing the constraints lets the test WorkManager run the work, and the preferences
        // are read straight after.
        WorkManagerTestInitHelper.getTestDriver().setAllConstraintsMet(id);

        assertEquals("home-card-published", status(ManagedAppRegistry.NUVIO));
        // These literal keys show the layout key() produces: the field name, an underscore, then
        // the app key.
        assertEquals(140L, prefs.getLong("last_background_approved_code_nuvio", -1L));
        assertEquals(131L, prefs.getLong("last_background_installed_code_nuvio", -1L));
        long programId = context.getSharedPreferences("axis_tv_home", Context.MODE_PRIVATE)
                .getLong("program_id_nuvio", -1L);
        assertNotNull(new PreviewChannelHelper(context).getPreviewProgram(programId));
        assertEquals("not-installed", status(ManagedAppRegistry.AXIS_IPTV));
    }

    @Test
    public void upToDateAndRetryWinningOverFailure() throws Exception {
        install("com.nuvio.tv", 140);
        manifest("nuvio-update.json", "com.nuvio.tv", 140, APK, SHA);
        manifest("axis-iptv-update.json", "net.zendalor.iptv", 7, APK, SHA);
        // Installed 140 equals approved 140, so NUVIO is up to date and the run succeeds.
        assertEquals(Result.success(), run());
        assertEquals("up-to-date", status(ManagedAppRegistry.NUVIO));

        // A manifest naming another package makes NUVIO fail, and deleting the IPTV manifest gives
        // a 404. The overall result is retry, so a network retry outranks a failure in another
        // app.
        manifest("nuvio-update.json", "com.other.app", 140, APK, SHA);
        Files.delete(folder.getRoot().toPath().resolve("axis-iptv-update.json"));
        assertEquals(Result.retry(), run());
        assertEquals("failed", status(ManagedAppRegistry.NUVIO));
        assertEquals("retry-network", status(ManagedAppRegistry.AXIS_IPTV));
        // The 404 comes from AssetsHost, which answers 404 for any file that is not in the folder.
        assertTrue(prefs.getString("last_background_error_axis_iptv", "").contains("HTTP 404"));
    }

    @Test
    public void rejectedManifestsFail() throws Exception {
        manifest("nuvio-update.json", "com.nuvio.tv", 140, APK, SHA);
        // The three cases are a plain http URL, a two-character hash, and a hash that closes its
        // own string and adds a "pad" field. The pad keeps the JSON valid but pushes it past
        // MAX_MANIFEST_BYTES.
        String[][] bad = {
                {"net.zendalor.iptv", "http://assets.updates.example/app.apk", SHA},
                {"net.zendalor.iptv", APK, "ab"},
                {"net.zendalor.iptv", APK, SHA + "\"," + "\"pad\":\"" + "x".repeat(UpdateSecurity.MAX_MANIFEST_BYTES)},
        };
        for (String[] manifest : bad) {
            manifest("axis-iptv-update.json", manifest[0], 7, manifest[1], manifest[2]);
            // Nothing is installed in this test, so NUVIO reads "not-installed" each time; this
            // shows it is still checked while IPTV fails.
            assertEquals(Result.failure(), run());
            assertEquals("failed", status(ManagedAppRegistry.AXIS_IPTV));
            assertEquals("not-installed", status(ManagedAppRegistry.NUVIO));
        }
    }

    private Result run() {
        // Runnable::run runs the work on the test thread; calling doWork directly skips
        // WorkManager and its constraints.
        return TestWorkerBuilder.from(context, UpdateCheckWorker.class, Runnable::run).build().doWork();
    }

    private String status(ManagedApp app) {
        return prefs.getString(UpdateCheckWorker.key(app, "last_background_status"), null);
    }

    private void install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private void manifest(String file, String packageName, long code, String downloadUrl, String sha256)
            throws Exception {
        // For code 140 this writes versionCode 140 and version "140.0". The values are not
        // escaped, which is what lets the third bad case inject a field.
        String json = "{\"packageName\":\"" + packageName + "\",\"versionCode\":" + code
                + ",\"version\":\"" + code + ".0\",\"downloadUrl\":\"" + downloadUrl + "\",\"sha256\":\"" + sha256 + "\"}";
        Files.write(folder.getRoot().toPath().resolve(file), json.getBytes(StandardCharsets.UTF_8));
    }
}
