/*
 * Records the request headers seen for each HTTPS media URL so they can be replayed on later
 * requests. observe keeps a cleaned User-Agent, Origin and Referer for each URL, holding at most
 * 256 URLs. snapshot freezes the headers chosen for one media URL with a copy of the observation
 * map, and Snapshot.forUrl picks the headers for each request.
 */
package cloud.sydevio.mobile;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

final class PlaybackRequestHeaders {
    private final LinkedHashMap<String, Map<String, String>> observations = new LinkedHashMap<>();

    void clear() {
        observations.clear();
    }

    void observe(String url, Map<String, String> headers) {
        if (origin(url).isEmpty()) return;
        Map<String, String> copy = new LinkedHashMap<>();
        headers.forEach((name, value) -> {
            // Values over 2048 characters or containing CR or LF are dropped, and every header
            // other than these three names is discarded.
            if (value == null || value.length() > 2048 || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0) return;
            if (name.equalsIgnoreCase("User-Agent")) copy.put("User-Agent", value);
            else if (name.equalsIgnoreCase("Origin") && !origin(value).isEmpty())
                copy.put("Origin", origin(value));
            else if (name.equalsIgnoreCase("Referer") && !origin(value).isEmpty()) try {
                URI uri = URI.create(value);
                // The Referer keeps only scheme, host, port and path, so its query, fragment and
                // user info are lost.
                copy.put("Referer", new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    uri.getPath(), null, null).toString());
            } catch (Exception ignored) {}
        });
        // Removing first moves a re-observed URL to the end, so the eviction below drops the least
        // recently observed URL.
        observations.remove(url);
        observations.put(url, copy);
        while (observations.size() > 256) observations.remove(observations.keySet().iterator().next());
    }

    Snapshot snapshot(String media, String origin, String userAgent) {
        Map<String, String> selected = new LinkedHashMap<>();
        // When no headers were observed for the media URL, the page origin is sent as the Referer.
        if (!origin.isEmpty()) selected.put("Referer", origin);
        selected.put("User-Agent", userAgent);
        Map<String, String> observed = observations.get(media);
        if (observed != null) {
            selected = new LinkedHashMap<>(observed);
            selected.putIfAbsent("User-Agent", userAgent);
        }
        return new Snapshot(media, userAgent, selected, new LinkedHashMap<>(observations));
    }

    static final class Snapshot {
        final String media;
        final String userAgent;
        final Map<String, String> selected;
        final Map<String, Map<String, String>> observed;

        Snapshot(String media, String userAgent, Map<String, String> selected,
            Map<String, Map<String, String>> observed) {
            this.media = media;
            this.userAgent = userAgent;
            this.selected = selected;
            this.observed = observed;
        }

        Map<String, String> forUrl(String url) {
            Map<String, String> headers = new LinkedHashMap<>();
            // An exact URL match wins. Otherwise only URLs on the media's HTTPS origin inherit its
            // selected headers, and any other URL gets just the User-Agent.
            if (observed.containsKey(url)) headers.putAll(observed.get(url));
            else if (!origin(media).isEmpty() && origin(media).equals(origin(url))) {
                headers.putAll(selected);
            }
            headers.putIfAbsent("User-Agent", userAgent);
            return headers;
        }
    }

    static String origin(String url) {
        try {
            URI uri = URI.create(url);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null) {
                return new URI("https", null, uri.getHost(), uri.getPort(), null,
                    null, null).toString();
            }
        } catch (Exception ignored) {}
        return "";
    }
}
