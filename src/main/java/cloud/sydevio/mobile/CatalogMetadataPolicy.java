/*
 * Checks and rewrites metadata requests for four source keys, each tied to one fixed host.
 * `request` is the entry point: it uses `only` to reject extra keys, `normalizeQuery` to clean
 * search text, and `allowed` plus a path pattern to accept detail pages. For one source it hands
 * page parsing to ProgramPolicy. Any bad input or exception gives null, never a thrown error.
 * `catalogue` is a separate check of a URL against a given origin.
 */
package cloud.sydevio.mobile;

import java.net.URI;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CatalogMetadataPolicy {
    /**
     * Unknown keys give an empty string, and every caller treats that as a rejection.
     */
    static String host(String source) {
        if ("pkavi".equals(source)) return "www.pkavi.com";
        if ("233dm".equals(source)) return "www.233dm.com";
        if ("kanju".equals(source)) return "www.kanju.ai";
        if ("huarw".equals(source)) return "huarw.com";
        return "";
    }

    /**
     * Requires https, an exact host match, no user info and no explicit port, since getPort is -1
     * only when absent; so even ":443" is refused. An unparsable URL gives false.
     */
    static boolean allowed(String source, String url) {
        try {
            URI value = new URI(url);
            return !host(source).isEmpty()
                    && "https".equals(value.getScheme())
                    && host(source).equals(value.getHost())
                    && value.getUserInfo() == null
                    && value.getPort() == -1;
        } catch (Exception exception) {
            return false;
        }
    }

    static boolean catalogue(String url, String origin) {
        try {
            URI value = new URI(url);
            return origin.equals(value.getScheme() + "://" + value.getRawAuthority())
                    && value.getUserInfo() == null
                    && ("/".equals(value.getPath()) || "/discover".equals(value.getPath()));
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * True when every key is listed in allowed, so an empty object passes. It does not check that
     * any key is present.
     */
    static boolean only(JSONObject value, String... allowed) {
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean ok = false;
            for (String item : allowed) ok |= item.equals(key);
            if (!ok) return false;
        }
        return true;
    }

    static String normalizeQuery(String value) {
        String text = Normalizer.normalize(value, Normalizer.Form.NFKC);
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int index = 0; index < text.length(); index += Character.charCount(text.codePointAt(index))) {
            int point = text.codePointAt(index);
            if (point <= 0x20 || point == 0x7f || point == 0x85
                    || point >= 0x202a && point <= 0x202e || point >= 0x2066 && point <= 0x2069
                    || Character.isWhitespace(point) || Character.isSpaceChar(point)) {
                // A space is only pending once visible output exists, so leading separators
                // vanish. A trailing run is never written, because the space is added only before
                // the next visible code point.
                space = out.length() > 0;
                continue;
            }
            if (space) out.append(' ');
            out.appendCodePoint(point);
            space = false;
        }
        // Truncating at a code-point offset keeps a surrogate pair from being split at the 80
        // limit.
        if (out.codePointCount(0, out.length()) > 80) out.setLength(out.offsetByCodePoints(0, 80));
        return out.toString().trim();
    }

    /**
     * Builds {kind, source, url, q or item} for kind "search" or "detail"; any other kind gives
     * null.
     */
    static JSONObject request(String kind, JSONObject body) {
        try {
            if (body == null || !(body.opt("source") instanceof String)) return null;
            String source = body.getString("source");
            String host = host(source);
            if (host.isEmpty()) return null;
            String value;
            String url;
            if ("search".equals(kind)) {
                // The raw query is capped at 300 chars before normalizing, which then caps it at
                // 80 code points.
                if (!only(body, "source", "q") || !(body.opt("q") instanceof String) || body.getString("q").length() > 300) return null;
                value = normalizeQuery(body.getString("q"));
                if (value.isEmpty()) return null;
                // URLEncoder writes spaces as "+", so they are turned into "%20". A literal plus
                // is already "%2B", so "a b" becomes "a%20b" with no clash.
                String query = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                url = "https://" + host + (source.equals("kanju") ? "/collections/browse?path=%2Fv1%2Fbrowse%2Fcatalog&q=" + query + "&page=1&limit=12"
                        : source.equals("huarw") ? "/search?wd=" + query
                        : (source.equals("pkavi") ? "/vs/" : "/search/") + "-------------.html?wd=" + query);
            } else if ("detail".equals(kind)) {
                if (!only(body, "source", "page_url") || !(body.opt("page_url") instanceof String)) return null;
                url = body.getString("page_url");
                // The page URL is capped at 1024 chars and must sit on the source's own host.
                if (url.length() > 1024 || !allowed(source, url)) return null;
                URI uri = new URI(url);
                if (source.equals("kanju")) {
                    ProgramPolicy.Selection selection = ProgramPolicy.fromPage(url);
                    if (selection == null || !selection.source.equals(source)) return null;
                    value = selection.item;
                    // The returned URL is rebuilt from the parsed item rather than taken from the
                    // caller.
                    url = ProgramPolicy.create(source, value, "page").page;
                } else {
                    // Other sources reject any query or fragment, and the whole raw path must
                    // match. "/mv/123.html" yields item "123", while "/mv/0123.html" fails.
                    if (uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
                    String pattern = source.equals("huarw") ? "/movie/([0-9]{1,20})"
                            : (source.equals("pkavi") ? "/mv/([1-9][0-9]{0,19})\\.html"
                                    : "/anime/([a-f0-9]{24})\\.html");
                    Matcher matcher = Pattern.compile(pattern).matcher(uri.getRawPath());
                    if (!matcher.matches()) return null;
                    value = matcher.group(1);
                }
            } else {
                return null;
            }
            JSONObject output = new JSONObject().put("kind", kind).put("source", source).put("url", url);
            // A search stores the normalized text under "q"; a detail stores the extracted id
            // under "item".
            return output.put(kind.equals("search") ? "q" : "item", value);
        } catch (Exception exception) {
            return null;
        }
    }
}
