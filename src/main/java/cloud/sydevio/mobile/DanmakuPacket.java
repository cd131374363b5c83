/*
 * Turns an incoming comment payload into the object that DanmakuView.update reads. The payload is
 * dropped unless its session string matches the current session.
 */
package cloud.sydevio.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

final class DanmakuPacket {
    static JSONObject clean(JSONObject payload, Object session) throws Exception {
        if (payload == null || session == null || !String.valueOf(session).equals(payload.optString("session"))) return null;
        JSONArray items = new JSONArray();
        JSONArray input = payload.optJSONArray("items");
        if (input == null) return null;
        // Only the first 6 entries are looked at; invalid ones are skipped, not replaced.
        for (int index = 0; index < Math.min(6, input.length()); index++) {
            JSONObject item = input.optJSONObject(index);
            if (item == null || !(item.opt("text") instanceof String)) continue;
            double time = item.optDouble("time", -1);
            int lane = item.optInt("lane", -1);
            // Time must lie between 0 and 604800 seconds, and the lane must be a whole number from
            // 0 to 5. A lane of 2.5 becomes 2 via optInt, so the optDouble check rejects it.
            if (!Double.isFinite(time) || time < 0 || time > 604800 || lane < 0 || lane >= 6 || item.optDouble("lane") != lane) continue;
            String text = item.optString("text");
            items.put(new JSONObject().put("text", text.substring(0, Math.min(80, text.length()))).put("time", time).put("lane", lane)
                    .put("kind", "room".equals(item.optString("kind")) ? "room" : "public"));
        }
        // Opacity and size are fixed, and a missing "enabled" flag counts as false.
        return new JSONObject().put("enabled", payload.optBoolean("enabled")).put("opacity", 0.85).put("size", 22).put("items", items);
    }
}
