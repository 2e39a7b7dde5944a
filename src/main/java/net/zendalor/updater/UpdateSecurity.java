/*
 * Provides the checks used for talking to the update asset host. URLs must use HTTPS on one exact
 * host and the default port. Connections refuse redirects and caching, reads are capped in size,
 * and SHA-256 hex strings and configured signer fingerprints are format-checked. Violations raise
 * SecurityException, except a malformed signer configuration, which raises IllegalStateException.
 */
package net.zendalor.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class UpdateSecurity {
    static final String ASSET_HOST = "assets.updates.example";
    static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * APK size bounds in bytes run from 1 MiB to 250 MiB.
     */
    static final long MIN_APK_BYTES = 1024L * 1024L;
    static final long MAX_APK_BYTES = 250L * 1024L * 1024L;

    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");

    private UpdateSecurity() {
    }

    /**
     * Appends t=<current millis> as a new or an extra query parameter, so .../x.json becomes
     * .../x.json?t=<millis> and .../x.json?a=1 becomes .../x.json?a=1&t=<millis>.
     */
    static String cacheBust(String url) {
        return url + (url.contains("?") ? '&' : '?') + "t=" + System.currentTimeMillis();
    }

    /**
     * new URL throws on unparsable input. The host comparison ignores only case, so a subdomain
     * such as cdn.assets.updates.example is rejected.
     */
    static void validateAssetUrl(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new SecurityException("Only HTTPS downloads are allowed");
        }
        if (!ASSET_HOST.equalsIgnoreCase(url.getHost())) {
            throw new SecurityException("Unexpected download host");
        }
        if (url.getUserInfo() != null) {
            throw new SecurityException("Unexpected credentials in download URL");
        }
        int port = url.getPort();
        // -1 means no explicit port, which for https means 443; any other explicit port is
        // refused.
        if (port != -1 && port != 443) {
            throw new SecurityException("Unexpected HTTPS port");
        }
    }

    static HttpURLConnection openAssetsConnection(
            String value,
            int connectTimeoutMs,
            int readTimeoutMs,
            String userAgent
    ) throws Exception {
        // Validating before opening means this method only ever connects to the asset host over
        // HTTPS.
        validateAssetUrl(value);
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        // Never follow redirects across the exact-host boundary.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * Counts bytes as they arrive and throws once the running total passes maxBytes, before the
     * oversized chunk is written, so a body of exactly maxBytes is accepted. The initial buffer is
     * capped at 8 KiB, so a large limit does not preallocate its full size.
     */
    static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new SecurityException("Response exceeded the allowed size");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static String requireSha256(String value) {
        if (value == null || !SHA256.matcher(value).matches()) {
            throw new SecurityException("Manifest contains an invalid SHA-256 value");
        }
        // The value is lowercased so later comparisons do not depend on the hex case used in the
        // manifest.
        return value.toLowerCase(Locale.US);
    }

    /**
     * Splits on commas, semicolons or whitespace and drops colons, so colon-separated fingerprints
     * normalise to lowercase 64-digit hex strings, and duplicates collapse in the set. A null or
     * blank value gives an empty set, and any entry that is not 64 hex digits after cleanup fails
     * the whole parse.
     */
    static Set<String> parseTrustedSigners(String value, String displayName) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> result = new HashSet<>();
        for (String raw : value.split("[,;\\s]+")) {
            String clean = raw.replace(":", "").trim().toLowerCase(Locale.US);
            // An empty token appears when the value starts with a separator, because split keeps a
            // leading empty string.
            if (clean.isEmpty()) continue;
            if (!SHA256.matcher(clean).matches()) {
                throw new IllegalStateException("Configured " + displayName + " signer fingerprint is invalid");
            }
            result.add(clean);
        }
        return result;
    }
}
