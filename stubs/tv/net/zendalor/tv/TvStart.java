/*
 * Stand-in for the TV itself, under Robolectric: the start command (see README). It plays the
 * launcher's part and no more: creates the app's start-up provider as Android does at process
 * start, puts the packages of tv-packages.properties on the TV, opens MainActivity, lets the
 * scheduled check run once (WorkManager's test driver stands in for Android's job scheduler),
 * opens the screen again and prints it with the Home channel and its cards.
 * -Dassets=FOLDER replaces the sample manifests; -Dmanaged_app_key=KEY opens that app.
 */
package net.zendalor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import net.zendalor.updater.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void start() throws Exception {
        Path folder = Paths.get(System.getProperty("assets", "stubs/tv/assets"));
        HttpServer server = AssetsHost.serve(folder);
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class);
        WorkManagerTestInitHelper.initializeTestWorkManager(context);

        Properties packages = new Properties();
        try (Reader in = Files.newBufferedReader(folder.resolve("tv-packages.properties"))) {
            packages.load(in);
        }
        for (String name : packages.stringPropertyNames()) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.setLongVersionCode(Long.parseLong(packages.getProperty(name).trim()));
            shadowOf(context.getPackageManager()).installPackage(info);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .putExtra("managed_app_key", System.getProperty("managed_app_key"));
        print(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        for (WorkInfo work : WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("axis-managed-app-update-check").get()) {
            WorkManagerTestInitHelper.getTestDriver().setAllConstraintsMet(work.getId());
        }
        print(Robolectric.buildActivity(MainActivity.class, intent).setup().get());

        PreviewChannelHelper helper = new PreviewChannelHelper(context);
        for (PreviewChannel channel : helper.getAllChannels()) {
            System.out.println("Home channel: " + channel.getDisplayName());
        }
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("axis_tv_home", Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            PreviewProgram card = entry.getKey().startsWith("program_id_")
                    ? helper.getPreviewProgram((Long) entry.getValue()) : null;
            if (card != null) {
                System.out.println("  card " + card.getContentId() + ": " + card.getTitle() + ". " + card.getDescription());
            }
        }
        server.stop(0);
    }

    private static void print(Activity activity) {
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("---- screen ----\n" + screen.getText() + "\n----------------");
    }
}
