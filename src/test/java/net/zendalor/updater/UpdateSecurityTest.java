/*
 * Plain JVM tests, with no Robolectric runner, of UpdateSecurity's checks: asset URL validation,
 * bounded reading, SHA-256 normalising, trusted signer parsing and cache busting.
 */
package net.zendalor.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Set;

import org.junit.Test;

public class UpdateSecurityTest {
    private static final String A = "ab".repeat(32);
    private static final String B = "cd".repeat(32);

    @Test
    public void assetUrlsOnlyOnTheHostOverHttps() throws Exception {
        // Accepted even though the host is in upper case and the default port 443 is written out.
        UpdateSecurity.validateAssetUrl("https://ASSETS.updates.example:443/a.apk");
        for (String url : new String[] {
                "http://assets.updates.example/a.apk",
                "https://assets.updates.example.evil/a.apk",
                "https://user@assets.updates.example/a.apk",
                "https://assets.updates.example:8443/a.apk",
        }) {
            // Rejected, in order: plain http, a longer host that only starts with the assets host,
            // a user-info part, and a port other than 443.
            assertThrows(url, SecurityException.class, () -> UpdateSecurity.validateAssetUrl(url));
        }
    }

    @Test
    public void readLimitedAcceptsExactlyTheLimit() throws Exception {
        byte[] exact = new byte[10_000];
        // Exactly 10,000 bytes come back unchanged, while 10,001 throws, so the limit is
        // inclusive.
        assertArrayEquals(exact, UpdateSecurity.readLimited(new ByteArrayInputStream(exact), 10_000));
        assertThrows(SecurityException.class,
                () -> UpdateSecurity.readLimited(new ByteArrayInputStream(new byte[10_001]), 10_000));
    }

    @Test
    public void sha256AndTrustedSigners() {
        // Upper case comes back in lower case; 65 characters and null are both rejected.
        assertEquals(A, UpdateSecurity.requireSha256(A.toUpperCase()));
        assertThrows(SecurityException.class, () -> UpdateSecurity.requireSha256(A + "0"));
        assertThrows(SecurityException.class, () -> UpdateSecurity.requireSha256(null));

        // Inserts a colon after each pair except the last and upper-cases the result, giving the
        // colon-separated form of B.
        String colons = B.replaceAll("(..)(?!$)", "$1:").toUpperCase();
        // Semicolons, newlines, commas, spaces and colons are all accepted, and the duplicate A
        // collapses, leaving the set of A and B.
        assertEquals(Set.of(A, B), UpdateSecurity.parseTrustedSigners(" " + A + ";\n" + colons + ", " + A, "X"));
        // A blank list gives an empty set, not an error.
        assertTrue(UpdateSecurity.parseTrustedSigners("  ", "X").isEmpty());
        // A non-hex entry such as "zz" throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> UpdateSecurity.parseTrustedSigners(A + ",zz", "X"));
        // Across all registered apps, the signers add up to two.
        assertEquals(2, ManagedAppRegistry.ALL.stream().mapToInt(app -> app.trustedSigners().size()).sum());
    }

    @Test
    public void cacheBustAddsATimestampParameter() {
        // Appends ?t= and digits, or &t= and digits when the URL already has a query.
        assertTrue(UpdateSecurity.cacheBust("https://h/a.json").matches("https://h/a\\.json\\?t=\\d+"));
        assertTrue(UpdateSecurity.cacheBust("https://h/a.json?x=1").matches("https://h/a\\.json\\?x=1&t=\\d+"));
    }
}
