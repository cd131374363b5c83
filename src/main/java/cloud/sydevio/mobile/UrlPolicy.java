/*
 * Accepts only https links with a host and no user info; accepted links are trimmed and only their
 * scheme is lowercased.
 */
package cloud.sydevio.mobile;

import java.net.URI;
import java.util.Locale;

final class UrlPolicy {
    private UrlPolicy() {
    }

    /**
     * The trimmed link with its scheme lowercased, or "" unless it is https with a host and no
     * user info.
     */
    static String normalizeHttpsUrl(String value) {
        String text = value == null ? "" : value.trim();
        // Empty input and input longer than 2048 characters are rejected before parsing.
        if (text.isEmpty() || text.length() > 2048) return "";
        try {
            URI uri = new URI(text);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return "";
            return uri.getScheme().toLowerCase(Locale.ROOT) + text.substring(uri.getScheme().length());
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean isHttpsWebUrl(String value) {
        return !normalizeHttpsUrl(value).isEmpty();
    }
}
