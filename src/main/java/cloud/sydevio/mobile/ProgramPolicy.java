/*
 * Validates playback choices and maps them to external page addresses. create is the single gate:
 * each source key has its own item and episode format, and a Selection is built only when a branch
 * produces a page address. handoff and pickerSelection turn the app's own
 * /discover/play/source/item/episode links into create's arguments. fromPage works in reverse: it
 * recognizes a supported external page address and rebuilds the same triple, which is then checked
 * again by create. A mismatch, oversized input or parse error yields null rather than an
 * exception.
 */
package cloud.sydevio.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProgramPolicy {
    /**
     * One to 160 letters, digits, underscores or hyphens, optionally followed by a colon and a
     * part of 1 to 80, so at most 241 characters.
     */
    static final String PUBLIC_ID = "[A-Za-z0-9_-]{1,160}(?::[A-Za-z0-9_-]{1,80})?";

    /**
     * Result of create: the three route parts plus the page address derived from them.
     */
    static final class Selection {
        final String source, item, episode, page;
        Selection(String source, String item, String episode, String page) {
            this.source = source; this.item = item; this.episode = episode; this.page = page;
        }
        /**
         * False only for the "page" episode, which selects a title page rather than a specific
         * episode or video.
         */
        boolean exact() { return !episode.equals("page"); }
        boolean needsConfirmation() {
            return source.equals("cupfox") || source.equals("yhdmoe") || source.equals("kanju");
        }
    }

    private static boolean matches(String value, String pattern) {
        return value != null && value.matches(pattern);
    }

    /**
     * URLEncoder uses form encoding with + for spaces, so + is swapped for %20. Returns an empty
     * string on failure.
     */
    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (Exception ignored) { return ""; }
    }

    /**
     * A failure such as a malformed percent escape gives an empty string, which then fails the
     * name check in fromPage and the value check for episode and line.
     */
    private static String decode(String value) {
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception ignored) { return ""; }
    }

    static Selection create(String source, String item, String episode) {
        // 241 is the longest PUBLIC_ID, and 244 leaves room for the "ep-" prefix before one.
        if (source == null || item == null || episode == null || item.length() > 241 || episode.length() > 244) return null;
        String page = null;
        // The item must be one of two fixed names, which is inserted into a fixed path.
        if (source.equals("sample") && matches(item, "sintel|bunny") && episode.equals("video")) {
            page = "https://media.w3.org/2010/05/" + item + "/trailer.mp4";
        } else if (source.equals("kanju") && matches(item, PUBLIC_ID)) {
            // "page" opens the title page; otherwise the episode must be "ep-" plus a PUBLIC_ID,
            // sent as the episode query value. Any other episode leaves page null.
            if (episode.equals("page")) page = "https://www.kanju.ai/player/" + encode(item);
            else if (episode.startsWith("ep-") && matches(episode.substring(3), PUBLIC_ID))
                page = "https://www.kanju.ai/player/" + encode(item) + "?episode=" + encode(episode.substring(3));
        } else if (source.equals("cupfox") && matches(item, "[0-9]{1,20}") && matches(episode, "ep[0-9]{1,5}")) {
            // The episode is validated but not used in the page address, so it only distinguishes
            // Selections.
            page = "https://www.cupfox.in/vod-detail/" + item + ".html";
        } else if (source.equals("huarw") && matches(item, "[0-9]{1,20}") && matches(episode, Pattern.quote(item)+"(?:-[0-9]{1,5}){1,3}")) {
            // The episode must start with the item itself and is used verbatim as the path: item
            // 123 with episode 123-1-4 gives play/123-1-4.
            page = "https://huarw.com/play/" + episode;
        } else if (source.equals("yhdmoe") && matches(item, "[0-9]{1,20}") && matches(episode, "EP[0-9]{1,5}(?:\\.[0-9]{1,2})?")) {
            // Episodes such as EP12 or EP12.5 go into the fragment after play_ep_.
            page = "https://yhdmoe.com/watch/" + item + "#play_ep_" + episode;
        } else if (source.equals("fcma") && matches(item, "[0-9]{1,20}-[0-9]{1,5}") && matches(episode, "[0-9]{1,20}")) {
            // Item 42-7 with episode 9 gives the path p/42/7/9.
            page = "https://www.fcma.cc/p/" + item.replace('-', '/') + "/" + episode;
        } else if (source.equals("ddys") && matches(item, "[a-z0-9][a-z0-9-]{0,119}") && episode.equals("page")) {
            page = "https://ddys.io/movie/" + item;
        } else if (source.equals("blender") && matches(item, "[0-9a-f-]{36}") && episode.equals("video")) {
            // 36 characters of hex digits and hyphens, the length of a hyphenated UUID; where the
            // hyphens fall is not checked.
            page = "https://video.blender.org/videos/watch/" + item;
        } else if (matches(episode, "[1-9][0-9]{0,4}-[1-9][0-9]{0,4}")) {
            String[] value = episode.split("-");
            // Episode 3-12 becomes the path segments play/3/12.html.
            if (source.equals("233dm") && matches(item, "[a-f0-9]{24}")) page = "https://www.233dm.com/anime/" + item + "/play/" + value[0] + "/" + value[1] + ".html";
            // The episode is kept whole: item 88 with 3-12 ends in 88-3-12.html.
            if (source.equals("pkavi") && matches(item, "[1-9][0-9]{0,19}")) page = "https://www.pkavi.com/py/" + item + "-" + episode + ".html";
        }
        return page == null ? null : new Selection(source, item, episode, page);
    }

    static Selection handoff(String url, String server) {
        try {
            URI value = new URI(url);
            if (!server.equals(value.getScheme()+"://"+value.getRawAuthority()) || value.getRawQuery() != null || value.getRawFragment() != null || value.getUserInfo() != null) return null;
            String[] parts = value.getPath().split("/", -1);
            return parts.length == 6 && parts[1].equals("discover") && parts[2].equals("play") ? create(parts[3], parts[4], parts[5]) : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Returns the linked Selection only if a current one exists, the link is a valid handoff for
     * one of five source keys, and it differs from current in source, item or episode.
     */
    static Selection pickerSelection(String url, String server, Selection current) {
        Selection value = handoff(url, server);
        if (current == null || value == null || !value.source.matches("cupfox|yhdmoe|kanju|pkavi|233dm")) return null;
        return value.source.equals(current.source) && value.item.equals(current.item) && value.episode.equals(current.episode) ? null : value;
    }

    static Selection fromPage(String url) {
        // The two sample addresses are matched by exact string equality with create's own output;
        // create always succeeds for those fixed arguments.
        if (url == null || url.length() > 2048 || url.contains("\\")) return null;
        for (String item : new String[] {"sintel", "bunny"}) {
            Selection value = create("sample", item, "video");
            if (value.page.equals(url)) return value;
        }
        try {
            URI value = new URI(url);
            // Only https, with no explicit port and no user info.
            if (!"https".equals(value.getScheme()) || value.getUserInfo() != null || value.getPort() != -1) return null;
            if ("www.kanju.ai".equals(value.getHost()) || "kanju.ai".equals(value.getHost())) {
                if (value.getFragment() != null || !value.getPath().startsWith("/player/")) return null;
                // Without an episode field the selection is the title page; fields tracks names so
                // repeats are rejected.
                String episode = "page"; Set<String> fields = new HashSet<>();
                if (value.getRawQuery() != null) for (String part : value.getRawQuery().split("&")) {
                    String[] field = part.split("=", 2); String name = decode(field[0]); String item = field.length == 2 ? decode(field[1]) : "";
                    // An unknown or repeated query name rejects the whole address; the values of
                    // from, resume and adult are accepted but dropped.
                    if (!matches(name, "episode|line|from|resume|adult") || !fields.add(name)) return null;
                    if ((name.equals("episode") || name.equals("line")) && !matches(item, PUBLIC_ID)) return null;
                    if (name.equals("episode")) episode = "ep-" + item;
                }
                // Everything after /player/ becomes the item, so any further slash fails PUBLIC_ID
                // in create.
                return create("kanju", value.getPath().substring("/player/".length()), episode);
            }
            // Every other host rejects any query string.
            if (value.getRawQuery() != null) return null;
            String path = value.getPath(); Matcher m;
            // The two numeric groups are joined back into the n-m episode form.
            if ("www.233dm.com".equals(value.getHost()) && (m = Pattern.compile("/anime/([a-f0-9]{24})/play/([1-9][0-9]{0,4})/([1-9][0-9]{0,4})\\.html").matcher(path)).matches() && value.getFragment() == null)
                return create("233dm", m.group(1), m.group(2)+"-"+m.group(3));
            if ("www.pkavi.com".equals(value.getHost()) && (m = Pattern.compile("/py/([1-9][0-9]{0,19})-([1-9][0-9]{0,4})-([1-9][0-9]{0,4})\\.html").matcher(path)).matches() && value.getFragment() == null)
                return create("pkavi", m.group(1), m.group(2)+"-"+m.group(3));
            // Group 2, the leading number, is the item, and group 1, the whole tail, is the
            // episode, matching create's rule that the episode begins with the item.
            if ("huarw.com".equals(value.getHost()) && (m = Pattern.compile("/play/(([0-9]{1,20})(?:-[0-9]{1,5}){1,3})").matcher(path)).matches() && value.getFragment() == null)
                return create("huarw", m.group(2), m.group(1));
            // Unlike the other hosts, this one requires a fragment, and the text after play_ep_ is
            // checked as the episode by create.
            if ("yhdmoe.com".equals(value.getHost()) && path.matches("/watch/[0-9]{1,20}") && value.getFragment() != null && value.getFragment().startsWith("play_ep_"))
                return create("yhdmoe", path.substring("/watch/".length()), value.getFragment().substring("play_ep_".length()));
            if ("www.fcma.cc".equals(value.getHost()) && (m = Pattern.compile("/p/([0-9]{1,20})/([0-9]{1,5})/([0-9]{1,20})").matcher(path)).matches() && value.getFragment() == null)
                return create("fcma", m.group(1)+"-"+m.group(2), m.group(3));
            // The rest of the path is left to create's 36-character check.
            if ("video.blender.org".equals(value.getHost()) && path.startsWith("/videos/watch/") && value.getFragment() == null)
                return create("blender", path.substring("/videos/watch/".length()), "video");
            if ("ddys.io".equals(value.getHost()) && path.startsWith("/movie/") && value.getFragment() == null)
                return create("ddys", path.substring("/movie/".length()), "page");
        } catch (Exception ignored) {}
        // Unmatched hosts or paths, and URI parse errors, end here.
        return null;
    }

}
