/*
 * Holds the fixed description of one managed app: its identity, where its update manifest lives,
 * the file name for a downloaded APK, its icon and a raw signer-fingerprint string. Signers are
 * parsed on every call to trustedSigners, so a malformed configuration raises
 * IllegalStateException there, not at construction.
 */
package net.zendalor.updater;

import java.util.Locale;
import java.util.Set;

final class ManagedApp {
    final String key;
    final String displayName;
    final String packageName;
    final String manifestUrl;
    final String tempApkFilename;
    final String trustedSignerConfig;
    final int iconResId;

    ManagedApp(
            String key,
            String displayName,
            String packageName,
            String manifestUrl,
            String tempApkFilename,
            String trustedSignerConfig,
            int iconResId
    ) {
        this.key = key;
        this.displayName = displayName;
        this.packageName = packageName;
        this.manifestUrl = manifestUrl;
        this.tempApkFilename = tempApkFilename;
        this.trustedSignerConfig = trustedSignerConfig;
        this.iconResId = iconResId;
    }

    Set<String> trustedSigners() {
        return UpdateSecurity.parseTrustedSigners(trustedSignerConfig, displayName);
    }

    /**
     * Locale.US keeps the case mapping the same on every device locale.
     */
    String upperName() {
        return displayName.toUpperCase(Locale.US);
    }
}
