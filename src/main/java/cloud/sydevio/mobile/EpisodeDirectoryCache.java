/*
 * Keeps parsed episode lists from successful detail responses, so later detail requests for the
 * same source and item can reuse them. remember filters and trims a response and stores it as a
 * JSON string with its timestamp. get parses the string back only while it is fresh and the
 * request URL matches. Both methods share the insertion-ordered map, keyed by source and item and
 * capped at eight entries.
 */
package cloud.sydevio.mobile;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpisodeDirectoryCache {

    /**
     * Fifteen minutes in milliseconds; get compares it against the stored timestamp.
     */
    private static final long TTL = 15L * 60L * 1000L;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Stores nothing unless the response echoes the request's source, item and URL; any exception
     * while building the copy is swallowed and leaves the map unchanged.
     */
    void remember(JSONObject req, JSONObject data, long now) {
        if (!"detail".equals(req.optString("kind"))) {
            return;
        }
        if (!"ok".equals(data.optString("status"))) {
            return;
        }
        if (!req.optString("source").equals(data.optString("source_id"))) {
            return;
        }
        if (!req.optString("item").equals(data.optString("item_id"))) {
            return;
        }
        if (!req.optString("url").equals(data.optString("page_url"))) {
            return;
        }

        try {
            var rows = data.optJSONArray("episodes");
            var clean = new JSONArray();
            if (rows == null) {
                return;
            }
            // At most the first 6000 rows are scanned, even if the array is longer.
            for (int i = 0; i < Math.min(rows.length(), 6000); i++) {
                var row = rows.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                // Rows are skipped when the policy returns null or an inexact selection; the
                // stored id comes from the selection rather than the raw row.
                var selection = ProgramPolicy.create(req.optString("source"), req.optString("item"), row.optString("id"));
                if (selection == null || !selection.exact()) {
                    continue;
                }
                var title = row.optString("title");
                if (title.isEmpty() || title.length() > 120) {
                    continue;
                }
                clean.put(new JSONObject().put("id", selection.episode).put("title", title));
            }
            if (clean.length() == 0) {
                return;
            }

            // The title is cut to 160 characters, so a 200-character title keeps its first 160.
            var kept = new JSONObject()
                .put("source_id", req.optString("source"))
                .put("item_id", req.optString("item"))
                .put("page_url", req.optString("url"))
                .put("status", "ok")
                .put("episodes", clean)
                .put("title", data.optString("title").substring(0, Math.min(160, data.optString("title").length())));
            // Removing first moves a refreshed key to the end of insertion order, so it counts as
            // newest for eviction.
            entries.remove(key(req));
            entries.put(key(req), new Entry(now, kept.toString()));
            // Evict the oldest entries (insertion order) beyond the cap.
            while (entries.size() > 8) {
                entries.remove(entries.keySet().iterator().next());
            }
        } catch (Exception ignored) {
        }
    }

    JSONObject get(JSONObject req, long now) {
        if (!"detail".equals(req.optString("kind"))) {
            return null;
        }
        var hit = entries.get(key(req));
        if (hit == null) {
            return null;
        }
        // A timestamp later than now, or older than TTL, evicts the entry.
        if (now < hit.at || now - hit.at > TTL) {
            entries.remove(key(req));
            return null;
        }
        try {
            var body = new JSONObject(hit.json);
            // A URL mismatch returns null but keeps the entry, since the URL is not part of the
            // key.
            return req.optString("url").equals(body.optString("page_url")) ? body : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String key(JSONObject req) {
        return req.optString("source") + "|" + req.optString("item");
    }

    private static final class Entry {
        final long at;
        final String json;

        Entry(long at, String json) {
            this.at = at;
            this.json = json;
        }
    }
}
