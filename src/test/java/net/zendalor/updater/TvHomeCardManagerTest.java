/*
 * Exercises TvHomeCardManager against the in-process PreviewChannelHelper stub and reads the
 * manager's "axis_tv_home" preferences directly. Two calls to ensureDefaultChannel must leave one
 * channel, named "Axis Granted", with a logo and an app link to MainActivity. After the
 * preferences are cleared, a third call must find that channel and store its id again instead of
 * publishing another. A card must be published with a content id of the form axis-KEY-update-CODE,
 * updated in place for a newer code, published again under a new id once its row is gone, and
 * removed and forgotten when syncUpdateCard gets false.
 */
package net.zendalor.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvHomeCardManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The name "axis_tv_home" and the keys "channel_id" and "program_id_KEY" must match what
     * TvHomeCardManager writes.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("axis_tv_home", Context.MODE_PRIVATE);
    private final PreviewChannelHelper helper = new PreviewChannelHelper(context);

    @Test
    public void channelIsPublishedOnceAndAdoptedAfterPrefsAreCleared() throws Exception {
        TvHomeCardManager.ensureDefaultChannel(context);
        TvHomeCardManager.ensureDefaultChannel(context);
        List<PreviewChannel> channels = helper.getAllChannels();
        assertEquals(1, channels.size());
        PreviewChannel channel = channels.get(0);
        assertEquals("Axis Granted", channel.getDisplayName());
        assertNotNull(channel.getLogo());
        assertEquals(MainActivity.class.getName(), channel.getAppLinkIntent().getComponent().getClassName());

        prefs.edit().clear().apply();
        TvHomeCardManager.ensureDefaultChannel(context);
        assertEquals(1, helper.getAllChannels().size());
        // An equal stored id shows that the existing channel was taken over; the size check above
        // shows that none was added.
        assertEquals(channel.getId(), prefs.getLong("channel_id", -1L));
    }

    @Test
    public void cardIsPublishedUpdatedRepublishedAndRemoved() throws Exception {
        ManagedApp app = ManagedAppRegistry.AXIS_IPTV;
        TvHomeCardManager.syncUpdateCard(context, app, true, "2.0", 20);
        long id = prefs.getLong("program_id_axis_iptv", -1L);
        PreviewProgram card = helper.getPreviewProgram(id);
        assertEquals(prefs.getLong("channel_id", -1L), card.getChannelId());
        // For key axis_iptv and code 20 the content id is "axis-axis_iptv-update-20".
        assertEquals("axis-axis_iptv-update-20", card.getContentId());
        Intent intent = card.getIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("axis_iptv", intent.getStringExtra("managed_app_key"));

        TvHomeCardManager.syncUpdateCard(context, app, true, "2.1", 21);
        // The stored id is unchanged, so the newer code replaced the row instead of publishing a
        // new one.
        assertEquals(id, prefs.getLong("program_id_axis_iptv", -1L));
        assertEquals("axis-axis_iptv-update-21", helper.getPreviewProgram(id).getContentId());

        // Removes the row while the preference still holds its id, so the next sync has to notice
        // that the row is missing.
        helper.deletePreviewProgram(id);
        TvHomeCardManager.syncUpdateCard(context, app, true, "2.1", 21);
        long newId = prefs.getLong("program_id_axis_iptv", -1L);
        // The stub gives every published row a new, higher id, so a second publish can never reuse
        // the old one.
        assertNotEquals(id, newId);
        assertNotNull(helper.getPreviewProgram(newId));

        TvHomeCardManager.syncUpdateCard(context, app, false, "2.1", 21);
        assertNull(helper.getPreviewProgram(newId));
        assertFalse(prefs.contains("program_id_axis_iptv"));
    }
}
