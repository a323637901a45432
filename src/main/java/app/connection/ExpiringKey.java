/*
 * Pairs a host with an optional tag and records its creation time, so the key can be matched
 * against another host and tag without regard to case and treated as expired after 30 seconds.
 */
package app.connection;

import android.os.SystemClock;

final class ExpiringKey {
    private String host;
    private String tag;
    private long created;

    public ExpiringKey(String host, String tag) {
        created = SystemClock.elapsedRealtime();
        this.host = host;
        // A null tag is stored as an empty string, so matches can treat it as no tag.
        this.tag = (tag == null ? "" : tag);
    }

    final boolean matches(String otherHost, String otherTag) {
        // Hosts match if both are empty or equal ignoring case, and tags likewise, with a null
        // other tag counting as empty; for example host "a.com" with tag null matches "A.COM" with
        // tag "".
        return ((host.length() == 0 && otherHost.length() == 0) || host.equalsIgnoreCase(otherHost)) &&
                ((tag.length() == 0 && (otherTag == null || otherTag.length() == 0)) || tag.equalsIgnoreCase(otherTag));
    }

    final boolean isExpired() {
        return SystemClock.elapsedRealtime() - created > 30000;
    }
}
