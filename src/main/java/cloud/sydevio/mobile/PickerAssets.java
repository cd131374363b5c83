/*
 * Maps a WebView request URL to a bundled picker asset name, or null when the request should go to
 * the network, and gives each asset a MIME type. A URL can match only if its scheme and authority
 * equal the given origin and it has no user info or fragment; anything that fails to parse also
 * yields null.
 */
package cloud.sydevio.mobile;

import java.net.URI;

final class PickerAssets {
    static final String PREFIX = "/static/android-picker/";
    static final String ENTRY = "/discover?picker=1&native=1";

    static String asset(String url, String origin) {
        try {
            URI uri = new URI(url);
            if (!origin.equals(uri.getScheme() + "://" + uri.getRawAuthority())
                || uri.getUserInfo() != null || uri.getRawFragment() != null) return null;
            // The entry URL is compared whole, query included, before the query check below, which
            // rejects every other URL that has a query.
            if ((origin + ENTRY).equals(url)) return "episode-picker.html";
            if (uri.getRawQuery() != null) return null;
            String path = uri.getRawPath();
            if (!path.startsWith(PREFIX)) return null;
            String name = path.substring(PREFIX.length());
            switch (name) {
                case "episode-picker.css":
                case "episode-picker-boot.js":
                case "catalog-metadata-bridge.js":
                    return name;
                case "watch-history.js":
                case "source-discovery.js":
                case "catalog-browser.js":
                case "catalog-adapters.js":
                    return "picker/" + name;
                default:
                    return null;
            }
        } catch (Exception exception) { return null; }
    }

    /**
     * Any name not ending in .html or .css is served as JavaScript.
     */
    static String mime(String name) {
        return name.endsWith(".html") ? "text/html"
            : (name.endsWith(".css") ? "text/css" : "application/javascript");
    }
}
