/*
 * Stand-in for androidx.tvprovider's PreviewChannelHelper, which no registry here serves, and for the
 * TV's Home-screen provider behind it, which is part of the device. It keeps the channel and program
 * rows in this process, one table per application, so they outlive each helper as a provider's
 * rows do, and hands out a new positive id for each row published.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PreviewChannelHelper {
    private static final Map<Context, Rows> PROVIDERS = new WeakHashMap<>();

    private final Rows rows;

    public PreviewChannelHelper(Context context) {
        synchronized (PROVIDERS) {
            rows = PROVIDERS.computeIfAbsent(context.getApplicationContext(), key -> new Rows());
        }
    }

    public long publishDefaultChannel(PreviewChannel channel) throws IOException {
        synchronized (rows) {
            long id = ++rows.lastId;
            rows.channels.put(id, channel.withId(id));
            return id;
        }
    }

    public PreviewChannel getPreviewChannel(long channelId) {
        synchronized (rows) {
            return rows.channels.get(channelId);
        }
    }

    public List<PreviewChannel> getAllChannels() {
        synchronized (rows) {
            return new ArrayList<>(rows.channels.values());
        }
    }

    public long publishPreviewProgram(PreviewProgram program) {
        synchronized (rows) {
            long id = ++rows.lastId;
            rows.programs.put(id, program);
            return id;
        }
    }

    public PreviewProgram getPreviewProgram(long programId) {
        synchronized (rows) {
            return rows.programs.get(programId);
        }
    }

    public void updatePreviewProgram(long programId, PreviewProgram update) {
        synchronized (rows) {
            rows.programs.replace(programId, update);
        }
    }

    public void deletePreviewProgram(long programId) {
        synchronized (rows) {
            rows.programs.remove(programId);
        }
    }

    private static final class Rows {
        long lastId;
        final Map<Long, PreviewChannel> channels = new LinkedHashMap<>();
        final Map<Long, PreviewProgram> programs = new LinkedHashMap<>();
    }
}
