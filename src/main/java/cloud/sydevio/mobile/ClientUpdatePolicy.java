/*
 * Pure rules for the update check: strict parsing of the server's release JSON, numeric version
 * comparison, and whether a result may be shown. `parse` throws on any deviation, and the
 * controller turns that into an offline result.
 */
package cloud.sydevio.mobile;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClientUpdatePolicy {
    /**
     * Three dot-separated integers from 0 to 9999 with no leading zeros: "1.10.0" passes, "1.01.0"
     * fails.
     */
    private static final String VERSION = "(?:0|[1-9]\\d{0,3})\\.(?:0|[1-9]\\d{0,3})\\.(?:0|[1-9]\\d{0,3})";
    static final class Result {
        final String state;
        final String version;
        final String notes;

        Result(String state, String version, String notes) {
            this.state = state;
            this.version = version;
            this.notes = notes;
        }
    }

    /**
     * Compares part by part as numbers, so "1.10.0" ranks above "1.9.0", unlike a string compare.
     * It throws on any string that fails the pattern.
     */
    static int compare(String left, String right) {
        if (left == null || right == null || !left.matches(VERSION) || !right.matches(VERSION))
            throw new IllegalArgumentException("version");
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int index = 0; index < 3; index++) {
            int value = Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]));
            if (value != 0) return value;
        }
        return 0;
    }

    static Result parse(String json, String currentVersion, int currentCode) throws Exception {
        if (json == null || json.length() > 32768) throw new IllegalArgumentException("size");
        JSONObject value = new JSONObject(json);
        // Integer.valueOf(1).equals only accepts an integer 1, so 1.0 or "1" fail. "available"
        // must be a real boolean.
        if (!Integer.valueOf(1).equals(value.opt("schema")) || !(value.opt("available") instanceof Boolean)) throw new IllegalArgumentException("schema");
        if (!value.getBoolean("available")) return new Result("unpublished", "", "");
        JSONObject release = value.getJSONObject("release");
        String version = release.getString("version");
        // Filename and download path must match exactly what the version implies. For version
        // 2.3.4, both must end in "-2.3.4.apk" after the fixed prefix.
        String filename = "TogetherWatch-Android-" + version + ".apk";
        Object size = release.opt("size"), versionCode = release.opt("version_code");
        // Size must be an integer from 1 byte to 1 GiB, and version_code an int from 1 to
        // 2,100,000,000.
        if (!version.matches(VERSION) || !"android".equals(release.getString("platform"))
                || !filename.equals(release.getString("filename"))
                || !("/downloads/files/" + filename).equals(release.getString("download_path"))
                || !release.getString("sha256").matches("[0-9a-f]{64}")
                || !(size instanceof Integer || size instanceof Long) || ((Number) size).longValue() <= 0 || ((Number) size).longValue() > 1024L * 1024L * 1024L
                || !(versionCode instanceof Integer) || ((Integer) versionCode) <= 0 || ((Integer) versionCode) > 2100000000)
            throw new IllegalArgumentException("release");
        JSONArray notes = release.getJSONArray("notes");
        // At most 8 notes of up to 240 chars each, joined by newlines.
        if (notes.length() > 8) throw new IllegalArgumentException("notes");
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < notes.length(); index++) {
            if (!(notes.get(index) instanceof String) || notes.getString(index).length() > 240) throw new IllegalArgumentException("notes");
            if (index > 0) text.append('\n');
            text.append(notes.getString(index));
        }
        // Both a higher build code and a version not below the current one are required.
        boolean newer = ((Integer) versionCode) > currentCode && compare(version, currentVersion) >= 0;
        return new Result(newer ? "available" : "current", version, text.toString());
    }

    /**
     * A manual check shows any non-null result. An automatic one shows only an available version,
     * while not watching, and not offered before.
     */
    static boolean mayNotify(Result result, boolean manual, boolean watching, Set<String> notifiedVersions) {
        return result != null && (manual || "available".equals(result.state) && !watching && !notifiedVersions.contains(result.version));
    }
}
