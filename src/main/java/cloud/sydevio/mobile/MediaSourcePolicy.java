/*
 * Classifies URL strings for playback: whether a page's host is in a fixed domain list that
 * prefers in-page playback, whether a link is an HTTPS media file by extension, and whether an
 * authorized link may play anyway. It also derives an HTTPS origin and a short display label.
 * Parse failures from URI.create give a fallback value instead of an exception.
 */
package cloud.sydevio.mobile;

import java.net.URI;
import java.util.Locale;

final class MediaSourcePolicy {
    private static final String[] WEB_PLAYBACK_HOSTS = {
            "iqiyi.com", "youku.com", "qq.com", "mgtv.com", "bilibili.com",
            "youtube.com", "youtu.be", "netflix.com", "disneyplus.com",
            "douyin.com", "kuaishou.com"
    };

    private MediaSourcePolicy() {
    }

    static boolean preferWeb(String page) {
        try {
            String host = URI.create(page).getHost();
            if (host == null) return true;
            host = host.toLowerCase(Locale.ROOT);
            // A trailing root dot is dropped, and a suffix match needs a leading dot, so
            // "a.example.com." matches "example.com" but "notexample.com" does not.
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            for (String domain : WEB_PLAYBACK_HOSTS) {
                if (host.equals(domain) || host.endsWith("." + domain)) return true;
            }
            return false;
        } catch (IllegalArgumentException ignored) {
            return true;
        }
    }

    static boolean isMedia(String value) {
        try {
            URI uri = URI.create(value);
            // Only HTTPS URLs with a host and no user-info qualify; the path alone, not the query,
            // must end in a listed extension, in any letter case.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return false;
            String path = uri.getPath();
            return path != null && path.toLowerCase(Locale.ROOT)
                    .matches(".*\\.(mp4|m4v|webm|m3u8|mpd)$");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static boolean playable(String value, boolean authorized) {
        return playable(value, authorized, false);
    }

    /**
     * A bound manifest may end in any non-empty path segment; other confirmed
     * links must end in a segment without an extension or with ".image".
     */
    static boolean playable(String value, boolean authorized,
            boolean boundManifest) {
        if (isMedia(value)) return true;
        if (!authorized) return false;
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return false;
            String path = uri.getPath();
            // The last path segment decides: "/v/clip" and "/v/clip.image" pass, "/v/clip.jpg"
            // passes only for a bound manifest, and "/v/" gives an empty name and fails.
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.isEmpty()) return false;
            if (boundManifest || !name.contains(".")) return true;
            return name.toLowerCase(Locale.ROOT).endsWith(".image");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static String origin(String value) {
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return "";
            // Keeps only scheme, host, port and "/", dropping path, query and fragment; a port of
            // -1 is left out of the string.
            return new URI("https", null, uri.getHost(), uri.getPort(), "/",
                    null, null).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static String displayName(String video) {
        try {
            URI uri = URI.create(video);
            String path = uri.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            // A name over 55 characters is cut to 55 plus an ellipsis; input that fails to parse
            // gets the fixed fallback label.
            if (name.length() > 55) name = name.substring(0, 55) + "…";
            return uri.getHost() + " / " + name;
        } catch (Exception ignored) {
            return "视频来源";
        }
    }
}
