/*
 * Sanitizes playback samples from the web page and commands sent back to it, as JSON. sample turns
 * a raw page report into a bounded state tagged with a session string built from the generation
 * and page session. command accepts only raw commands whose session string matches the current
 * generation and local session.
 */
package cloud.sydevio.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackBoundary {
    private static final double MAX_DURATION_S = 7 * 24 * 60 * 60;
    private static final double MIN_SPEED = 0.25;
    private static final double MAX_SPEED = 4.0;
    private static final int MAX_EVENTS = 16;
    /**
     * A missing or non-finite value returns fallback unclamped; a finite one is clamped to [low,
     * high], so a speed of 9 becomes 4.
     */
    private static double number(JSONObject source, String key, double fallback, double low, double high) {
        double value = source.optDouble(key, fallback);
        if (!Double.isFinite(value)) return fallback;
        return Math.max(low, Math.min(high, value));
    }

    static JSONObject sample(JSONObject raw, int generation) throws Exception {
        JSONObject state = new JSONObject().put("active", false);
        // Any failed check yields just {"active": false}. optDouble without a fallback gives NaN
        // for a missing time, so a missing time is also rejected here.
        if (raw == null || !raw.optBoolean("active") || raw.optDouble("area", 0) <= 0
            || !Double.isFinite(raw.optDouble("time")) || raw.optDouble("time") < 0
            || raw.optLong("session", -1) < 0) return state;
        state.put("active", true)
            .put("session", "web-" + generation + "-" + raw.optLong("session"))
            .put("time", number(raw, "time", 0, 0, MAX_DURATION_S))
            .put("duration", number(raw, "duration", 0, 0, MAX_DURATION_S))
            .put("speed", number(raw, "speed", 1, MIN_SPEED, MAX_SPEED))
            .put("playing", raw.optBoolean("playing"))
            .put("holding", raw.optBoolean("holding"))
            .put("visualTime", number(raw, "visualTime", state.optDouble("time"), 0, MAX_DURATION_S))
            .put("visualSpeed", number(raw, "visualSpeed", state.optDouble("speed"), MIN_SPEED, MAX_SPEED))
            .put("ready", raw.optBoolean("ready") && !raw.optBoolean("blocked"))
            .put("seeking", raw.optBoolean("seeking"))
            .put("appliedCommand", Math.max(0, raw.optLong("appliedCommand")));
        JSONArray events = new JSONArray();
        JSONArray rawEvents = raw.optJSONArray("events");
        // Only the first 16 entries are examined, so skipped invalid entries still count toward
        // the limit.
        if (rawEvents != null) for (int i = 0; i < Math.min(MAX_EVENTS, rawEvents.length()); i++) {
            JSONObject event = rawEvents.optJSONObject(i);
            if (event == null || !event.optString("type").matches("play|pause|seek|speed")
                || !Double.isFinite(event.optDouble("time"))) continue;
            events.put(new JSONObject().put("type", event.optString("type"))
                .put("time", number(event, "time", 0, 0, MAX_DURATION_S))
                .put("speed", number(event, "speed", 1, MIN_SPEED, MAX_SPEED)));
        }
        return state.put("events", events);
    }

    static JSONObject command(JSONObject raw, int generation, long localSession) throws Exception {
        // A stale generation or session fails the string match and the command is dropped as null.
        if (raw == null || !raw.optString("session").equals("web-" + generation + "-" + localSession)) return null;
        JSONObject command = new JSONObject().put("session", localSession).put("type", raw.optString("type"));
        if (raw.optString("type").equals("volume")) return command.put("value", number(raw, "value", 1, 0, 1));
        // A state command needs a non-negative id and a finite time. Its issuedAt defaults to now
        // and is capped at 2^53 − 1, the largest integer a JavaScript number holds exactly.
        if (raw.optString("type").equals("state") && raw.optLong("id", -1) >= 0
            && Double.isFinite(raw.optDouble("time")))
            return command.put("id", raw.optLong("id"))
                .put("time", number(raw, "time", 0, 0, MAX_DURATION_S))
                .put("speed", number(raw, "speed", 1, MIN_SPEED, MAX_SPEED))
                .put("playing", raw.optBoolean("playing")).put("seek", raw.optBoolean("seek"))
                .put("issuedAt", number(raw, "issuedAt", System.currentTimeMillis(), 0, 9_007_199_254_740_991d));
        return null;
    }
}
