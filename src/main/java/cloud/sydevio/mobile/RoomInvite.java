/*
 * Extracts a room id from pasted text. The whole text is tried as an id first, with any
 * room-number label removed. Otherwise the first https link must be on the given host and carry
 * the id either as the last segment under /room/ or /mobile-room/, or in a single room query
 * parameter at the root. Any failure returns an empty string.
 */
package cloud.sydevio.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RoomInvite {
    private static final Pattern ID = Pattern.compile("[\\p{L}\\p{N}_-]{4,64}");

    private static String cleanId(String value) {
        if (!ID.matcher(value).matches()) return "";
        // A 24-character hex id is lowercased; other ids keep their case.
        return value.matches("[A-Fa-f0-9]{24}") ? value.toLowerCase(Locale.ROOT) : value;
    }

    static String parse(String input, String host) {
        String raw = input == null ? "" : input.trim();
        if (raw.length() > 2048) return "";
        // For example, 房间号：abcd1234 yields abcd1234.
        String direct = cleanId(raw.replaceFirst("^房间(?:号)?[：:\\s]+", "").trim());
        if (!direct.isEmpty()) return direct;
        Matcher located = Pattern.compile("https://[^\\s<>]+", Pattern.CASE_INSENSITIVE).matcher(raw);
        if (!located.find()) return "";
        // Trailing closing brackets and full-width punctuation that follow a link in prose are
        // trimmed.
        String url = located.group().replaceFirst("[)\\]}>，。；！？]+$", "");
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || !uri.getHost().equalsIgnoreCase(host) || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) return "";
            Matcher path = Pattern.compile("^/(?:mobile-room|room)/([^/]+)/?$").matcher(uri.getPath());
            if (path.matches()) return cleanId(path.group(1));
            if (!uri.getPath().isEmpty() && !uri.getPath().equals("/")) return "";
            String value = null, query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            for (String part : query.split("&")) {
                String[] field = part.split("=", 2);
                if (!URLDecoder.decode(field[0], "UTF-8").equals("room")) continue;
                // A second room parameter, or one without "=", rejects the link.
                if (value != null || field.length != 2) return "";
                value = URLDecoder.decode(field[1], "UTF-8");
            }
            return value == null ? "" : cleanId(value.trim());
        } catch (Exception ignored) { return ""; }
    }
}
