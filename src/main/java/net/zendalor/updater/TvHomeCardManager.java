/*
 * Maintains one Android TV Home-screen preview channel and, inside it, one update card per managed
 * app. Channel and program ids are cached in a private SharedPreferences file, and each id is
 * checked against the TV provider before reuse, so a channel or card removed from outside gets
 * rebuilt. syncUpdateCard calls ensureDefaultChannel first and then reads the channel id it
 * stored, so the channel must exist before any card changes. The channel and every card open
 * MainActivity through an intent that names the managed app.
 */
package net.zendalor.updater;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.io.IOException;

public final class TvHomeCardManager {
    private static final String PREFS = "axis_tv_home";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String CHANNEL_NAME = "Axis Granted";

    private TvHomeCardManager() {
    }

    /**
     * Resolves the channel in three steps: the cached id if the provider still has it; otherwise
     * an existing channel with the same display name, whose id is then cached; otherwise a newly
     * published default channel. Matching by name avoids a duplicate channel when the preferences
     * were cleared but the channel survived.
     */
    public static void ensureDefaultChannel(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PreviewChannelHelper helper = new PreviewChannelHelper(appContext);
        // -1 means nothing is stored, and any id of zero or less is treated as unset.
        long channelId = prefs.getLong(KEY_CHANNEL_ID, -1L);

        if (channelId > 0L && helper.getPreviewChannel(channelId) != null) {
            return;
        }

        for (PreviewChannel channel : helper.getAllChannels()) {
            CharSequence name = channel.getDisplayName();
            if (name != null && CHANNEL_NAME.contentEquals(name)) {
                prefs.edit().putLong(KEY_CHANNEL_ID, channel.getId()).apply();
                return;
            }
        }

        // The channel's own link opens the updater on the Nuvio entry, since this one channel is
        // shared by all managed apps.
        PreviewChannel.Builder builder = new PreviewChannel.Builder()
                .setDisplayName(CHANNEL_NAME)
                .setDescription("Axis Streaming Toolkit updates")
                .setAppLinkIntent(openUpdaterIntent(appContext, ManagedAppRegistry.NUVIO))
                .setInternalProviderId("axis-granted-updates");
        Bitmap logo = BitmapFactory.decodeResource(
                appContext.getResources(),
                R.drawable.channel_logo
        );
        // decodeResource returns null when the drawable cannot be decoded as a bitmap, so the logo
        // is optional.
        if (logo != null) {
            builder.setLogo(logo);
        }
        // If publishing throws, nothing is cached, so the next call starts the lookup again.
        channelId = helper.publishDefaultChannel(builder.build());
        prefs.edit().putLong(KEY_CHANNEL_ID, channelId).apply();
    }

    /**
     * Publishes or refreshes the app's update card on the Home-screen channel
     * while an approved update is pending, and removes it otherwise.
     */
    public static void syncUpdateCard(
            Context context,
            ManagedApp app,
            boolean updateAvailable,
            String versionName,
            long approvedVersionCode
    ) throws IOException {
        Context appContext = context.getApplicationContext();
        ensureDefaultChannel(appContext);
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PreviewChannelHelper helper = new PreviewChannelHelper(appContext);
        long channelId = prefs.getLong(KEY_CHANNEL_ID, -1L);
        // Skips all card work when no positive channel id is cached.
        if (channelId <= 0L) return;

        // Each app has its own key, for example program_id_nuvio, so each managed app owns at most
        // one cached card.
        String programKey = "program_id_" + app.key;
        long programId = prefs.getLong(programKey, -1L);
        if (!updateAvailable) {
            if (programId > 0L) {
                try {
                    // Deletion errors are swallowed and the cached id is removed anyway, so a card
                    // that is already gone from the provider does not block clearing state.
                    helper.deletePreviewProgram(programId);
                } catch (Exception ignored) {
                    // Best-effort removal.
                }
                prefs.edit().remove(programKey).apply();
            }
            return;
        }

        Intent intent = openUpdaterIntent(appContext, app);
        Uri poster = Uri.parse(
                "android.resource://"
                        + appContext.getPackageName()
                        + "/"
                        + R.drawable.update_card
        );
        // The content id identifies the card by app and approved version, for example
        // axis-nuvio-update-42 for version code 42.
        PreviewProgram.Builder builder = new PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                .setTitle(app.displayName + " Update Ready")
                .setDescription(
                        "Axis-approved " + versionName + " is ready. Open Axis Streaming Toolkit to install."
                )
                .setPosterArtUri(poster)
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                .setIntent(intent)
                .setContentId("axis-" + app.key + "-update-" + approvedVersionCode);

        // Every card from this code gets the same weight, so weight ranks none above another.
        builder.setWeight(100);

        PreviewProgram program = builder.build();
        // The card is updated in place only if the cached program still exists in the provider;
        // otherwise a new card is published and its id replaces the stale one.
        if (programId > 0L && helper.getPreviewProgram(programId) != null) {
            helper.updatePreviewProgram(programId, program);
        } else {
            programId = helper.publishPreviewProgram(program);
            prefs.edit().putLong(programKey, programId).apply();
        }
    }

    private static Intent openUpdaterIntent(Context context, ManagedApp app) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("axis-toolkit://managed-app/" + app.key));
        intent.putExtra("managed_app_key", app.key);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
