/*
 * Lists the two managed apps, Nuvio and Axis IPTV, each bound to its own manifest URL, temp APK
 * name, build-time signer fingerprint and icon. ALL is read-only and fixes the order in which the
 * background worker checks them.
 */
package net.zendalor.updater;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ManagedAppRegistry {
    static final ManagedApp NUVIO = new ManagedApp(
            "nuvio",
            "Nuvio",
            "com.nuvio.tv",
            "https://assets.updates.example/nuvio-update.json",
            "nuvio-axis-approved.apk",
            BuildConfig.NUVIO_SIGNER_SHA256,
            R.drawable.nuvio_mark
    );

    static final ManagedApp AXIS_IPTV = new ManagedApp(
            "axis_iptv",
            "Axis IPTV",
            "net.zendalor.iptv",
            "https://assets.updates.example/axis-iptv-update.json",
            "axis-iptv-axis-approved.apk",
            BuildConfig.AXIS_IPTV_SIGNER_SHA256,
            R.drawable.axis_owl_canonical
    );

    static final List<ManagedApp> ALL = Collections.unmodifiableList(
            Arrays.asList(NUVIO, AXIS_IPTV)
    );

    private ManagedAppRegistry() {
    }

    /**
     * Matching is exact and case-sensitive, and a null or unknown key falls back to NUVIO, so
     * byKey("foo") returns NUVIO and callers never get null.
     */
    static ManagedApp byKey(String key) {
        if (key != null) {
            for (ManagedApp app : ALL) {
                if (app.key.equals(key)) return app;
            }
        }
        return NUVIO;
    }
}
